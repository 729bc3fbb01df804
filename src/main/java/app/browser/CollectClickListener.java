/*
 * Toggles the open document's collected flag by broadcasting the opposite of its current value as
 * a collect operation for subscribers of DocOperationHolder to apply.
 */
package app.browser;

import android.view.View;

import app.doc.event.DocOperation;
import app.doc.event.DocOperationHolder;

import com.ixlano.www.fragment.BoxPdfViewer;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for the document's collected state to be flipped by posting an operation through EventBus.
 */
public final class CollectClickListener implements View.OnClickListener {

	public final BoxPdfViewer viewer;

	@Override
	public final void onClick(View view) {
		// Only 1 counts as collected: 1 becomes 0, and any other value (0, -1, 2) becomes 1.
		int newCollected = viewer.getPdfInfor().getCollected() != 1 ? 1 : 0;
		int type = DocOperation.Companion.getTYPE_OF_COLLECT();
		DocOperationHolder holder = new DocOperationHolder(new DocOperation(type, String.valueOf(newCollected)));
		EventBus.getDefault().post(holder);
	}

	public CollectClickListener(BoxPdfViewer viewer) {
		this.viewer = viewer;
	}
}
