/*
 * Turns a tap in the page list into a result: the tapped row's entry from activity.pages is handed
 * to finishWithPage.
 */
package app.activity.callback;

import android.view.View;
import android.widget.AdapterView;

import com.ixlano.www.activity.PageSelectActivity;

final public class PageSelectItemClickListener implements AdapterView.OnItemClickListener {
    public final PageSelectActivity activity;

    public PageSelectItemClickListener(PageSelectActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position,long id) {
        // position indexes activity.pages directly, so the adapter must list pages in the same
        // order as that list.
        activity.finishWithPage(activity.pages.get(position));
    }
}
