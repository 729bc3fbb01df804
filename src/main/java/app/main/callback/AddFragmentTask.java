/*
 * Switches the activity from the home page to the PDF viewer: one fragment transaction attaches
 * the viewer to the pdfFragment container and hides the home fragment. The two containers'
 * visibility is then flipped so that only the PDF one shows.
 */
package app.main.callback;

import android.view.View;

import com.ixlano.www.MainActivity;
import com.ixlano.www.R;

public final class AddFragmentTask implements Runnable {
    public final MainActivity activity;

    public AddFragmentTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // An already attached viewer is removed and re-added in the same transaction, because
        // adding a fragment that is already added is rejected by the FragmentManager.
        if (activity.pdfViewerFragment.isAdded()) {
            activity.getSupportFragmentManager().beginTransaction().remove(activity.pdfViewerFragment).add(R.id.pdfFragment, activity.pdfViewerFragment).hide(activity.homeFragment).commit();
        } else {
            activity.getSupportFragmentManager().beginTransaction().add(R.id.pdfFragment, activity.pdfViewerFragment).hide(activity.homeFragment).commit();
        }
        activity.findViewById(R.id.pdfFragment).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.homeFragment).setVisibility(View.GONE);
    }
}
