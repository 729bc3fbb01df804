/*
 * Sets the activity's isReady flag back to false when run; when the reset happens depends only on
 * when the caller posts this task.
 */
package app.main.callback;

import com.ixlano.www.MainActivity;

public final class ResetBackPressTask implements Runnable {
    public final MainActivity activity;

    public ResetBackPressTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        activity.isReady = false;
    }
}
