/*
 * Switches the screen from the document viewer to a bookmark list. It builds a new list fragment
 * from the viewer's bookmarks and current bookmark, stores it as the activity's secondary fragment
 * and swaps which container is visible.
 */
package app.browser;

import android.view.View;

import app.doc.model.BookmarkItem;

import com.ixlano.www.MainActivity;
import com.ixlano.www.R;
import com.ixlano.www.fragment.BoxPdfViewer;

import java.util.ArrayList;
import java.util.List;

public final class MarkListClickListener implements View.OnClickListener {

	public final BoxPdfViewer viewer;

	@Override
	public final void onClick(View view) {
		MainActivity activity = viewer.getMContext();
		List<BookmarkItem> bookmarks = viewer.bookmarkList;
		BookmarkItem bookmarkItem = viewer.bookmark;
		// Fails before touching any fragment if the viewer has no current bookmark.
		if (bookmarkItem == null) {
			throw new IllegalStateException("lateinit property currentMark has not been initialized");
		} else {
			activity.secondaryFragment = new MarkListFragment();
			// The viewer's list itself is assigned, not copied, so both sides share one list.
			activity.secondaryFragment.marks = bookmarks;
			activity.secondaryFragment.currentMark = bookmarkItem;
			// Both branches also hide the viewer fragment itself, not just its container.
			if (!activity.secondaryFragment.isAdded()) {
				activity.getSupportFragmentManager().beginTransaction().add(R.id.secondaryFragment, activity.secondaryFragment)
						.hide(activity.pdfViewerFragment)
						.commit();
			} else {
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.secondaryFragment, activity.secondaryFragment)
						.hide(activity.pdfViewerFragment)
						.commit();
			}

			// The list container is shown and the viewer's container is hidden.
			activity.findViewById(R.id.secondaryFragment).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.pdfFragment).setVisibility(View.GONE);
		}
	}

	public MarkListClickListener(BoxPdfViewer viewer) {
		this.viewer = viewer;
	}

}
