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
        MainActivity mainActivity = this.activity;
        int i = MainActivity.DEFAULT_CODE;
        // Shows the PDF viewer and hides home, both as fragments and as their containers.
        mainActivity.getSupportFragmentManager().beginTransaction().show(mainActivity.pdfViewerFragment).hide(mainActivity.homeFragment).commit();
        mainActivity.findViewById(R.id.homeFragment).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.pdfFragment).setVisibility(View.VISIBLE);
    }
}
