package app.main.callback;

import android.view.View;

import com.ixlano.www.MainActivity;
import com.ixlano.www.R;

public final class ShowMainPanelTask implements Runnable {
    public final MainActivity activity;

    public ShowMainPanelTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        int i = MainActivity.DEFAULT_CODE;
        // Shows the PDF viewer and hides home, then swaps the loading indicator for the back
        // button.
        mainActivity.getSupportFragmentManager().beginTransaction().show(mainActivity.pdfViewerFragment).hide(mainActivity.homeFragment).commit();
        mainActivity.findViewById(R.id.homeFragment).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.pdfFragment).setVisibility(View.VISIBLE);
    }
}
