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
        MainActivity mainActivity = this.activity;
        int i = MainActivity.DEFAULT_CODE;
        // An already added viewer is removed and re-added in one transaction, since adding an
        // added fragment throws IllegalStateException.
        if (mainActivity.pdfViewerFragment.isAdded()) {
            mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.pdfViewerFragment).add(R.id.pdfFragment, mainActivity.pdfViewerFragment).hide(mainActivity.homeFragment).commit();
        } else {
            mainActivity.getSupportFragmentManager().beginTransaction().add(R.id.pdfFragment, mainActivity.pdfViewerFragment).hide(mainActivity.homeFragment).commit();
        }
        mainActivity.findViewById(R.id.pdfFragment).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.homeFragment).setVisibility(View.GONE);
    }
}
