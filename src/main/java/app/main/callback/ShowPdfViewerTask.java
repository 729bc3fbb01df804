package app.main.callback;

import android.view.View;

import com.ixlano.www.MainActivity;
import com.ixlano.www.R;

public final class ShowPdfViewerTask implements Runnable {
    public final MainActivity activity;

    public ShowPdfViewerTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Shows the PDF viewer and hides home, both as fragments and as their containers.
        activity.getSupportFragmentManager().beginTransaction().show(activity.pdfViewerFragment).hide(activity.homeFragment).commit();
        activity.findViewById(R.id.homeFragment).setVisibility(View.GONE);
        activity.findViewById(R.id.pdfFragment).setVisibility(View.VISIBLE);
    }
}
