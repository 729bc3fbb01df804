/*
 * Jumps to the page whose label was tapped in the page-jump list.
 */
package app.browser;

import android.view.View;
import android.widget.AdapterView;

public final class PageItemClickListener implements AdapterView.OnItemClickListener {

	public final PageJumpFragment fragment;

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		String page = fragment.pageLabels.get(position);
		// Labels must be plain integers; any other text makes parseInt throw
		// NumberFormatException.
		fragment.getMainActivity().goToPage(Integer.parseInt(page));
	}

	public PageItemClickListener(PageJumpFragment fragment) {
		this.fragment = fragment;
	}
}
