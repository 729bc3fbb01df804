/*
 * Opens the signature selection screen for the current document, passing its sign marks and
 * document info and waiting for a result.
 */
package app.browser;

import android.content.Intent;
import android.view.View;

import com.ixlano.www.activity.PDFViewActivity;
import com.ixlano.www.activity.SignSelectActivity;
import com.ixlano.www.fragment.BoxPdfViewer;

import java.util.ArrayList;

public final class SignSelectClickListener implements View.OnClickListener {

	public final BoxPdfViewer viewer;

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(viewer.getMContext(), SignSelectActivity.class);
		// The marks are copied into a new ArrayList, so the extra is a snapshot rather than the
		// viewer's own list.
		ArrayList marks = new ArrayList(viewer.signMarks);

		intent.putExtra("marks", marks);
		intent.putExtra("params", viewer.getPdfInfor());
		// The result comes back to this activity under SIGN_MARK_EDITOR_REQUEST, the code that the
		// viewer's result handler matches.
		viewer.getMContext().startActivityForResult(intent, PDFViewActivity.SIGN_MARK_EDITOR_REQUEST);
	}

	public SignSelectClickListener(BoxPdfViewer viewer) {
		this.viewer = viewer;
	}
}
