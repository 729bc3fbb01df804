/*
 * Opens a tapped bookmark by jumping the main activity to that bookmark's page.
 */
package app.browser;

import android.view.View;
import android.widget.AdapterView;

import app.doc.model.BookmarkItem;

public final class MarkItemClickListener implements AdapterView.OnItemClickListener {

	public final MarkListFragment fragment;

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes fragment.marks directly, so the list must show marks in that same
		// order.
		BookmarkItem item = fragment.marks.get(position);
		// pageno and goToPage are both 1-based.
		fragment.getMainActivity().goToPage(item.getPageno());
	}

	public MarkItemClickListener(MarkListFragment fragment) {
		this.fragment = fragment;
	}
}
