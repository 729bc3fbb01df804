/*
 * Wraps the activity's startNetworkTimer call as a Runnable so it can be posted or scheduled; it
 * does nothing else.
 */
package app.main.callback;

import com.ixlano.www.MainActivity;

public final class FirstStartNetworkTimerTask implements Runnable {
    public final MainActivity activity;

    public FirstStartNetworkTimerTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        activity.startNetworkTimer();
    }
}
