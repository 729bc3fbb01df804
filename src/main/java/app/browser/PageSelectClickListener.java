/*
 * Opens the page-jump menu. It creates a new page-jump fragment seeded with the current and last
 * page numbers, installs it in the menu container and hides the viewer.
 */
package app.browser;

import android.os.Bundle;
import android.view.View;

import com.ixlano.www.MainActivity;
import com.ixlano.www.R;
import com.ixlano.www.fragment.BoxPdfViewer;

public final class PageSelectClickListener implements View.OnClickListener {

	public final BoxPdfViewer viewer;

	@Override
	public final void onClick(View view) {
		MainActivity activity = viewer.getMContext();
		// pageIndex is 0-based, so index 0 is passed as page 1; maxpage is passed unchanged.
		int page = viewer.getPdfInfor().getPageIndex() + 1;
		int maxpage = viewer.getPdfInfor().getMaxPages();
		activity.menuFragment = new PageJumpFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("maxpage", maxpage);
		bundle.putInt("page", page);
		// setArguments is called before the commit below, because a fragment's arguments cannot be
		// changed once its state is saved.
		activity.menuFragment.setArguments(bundle);
		if (!activity.menuFragment.isAdded()) {
			activity.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.menuFragment, activity.menuFragment)
					.hide(activity.pdfViewerFragment)
					.commit();
		} else {
			activity.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.menuFragment, activity.menuFragment)
					.hide(activity.pdfViewerFragment)
					.commit();
		}

		// The menu container is shown and the viewer's container is hidden.
		activity.findViewById(R.id.menuFragment).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.pdfFragment).setVisibility(View.GONE);

	}

	public PageSelectClickListener(BoxPdfViewer viewer) {
		this.viewer = viewer;
	}
}
