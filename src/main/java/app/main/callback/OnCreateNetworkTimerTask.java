/*
 * Wraps MainActivity.startNetworkTimer in a Runnable, so whoever runs this task decides when and
 * on which thread the timer starts.
 */
package app.main.callback;

import com.ixlano.www.MainActivity;

final public class OnCreateNetworkTimerTask implements Runnable {
    public final MainActivity activity;

    public OnCreateNetworkTimerTask(MainActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void run() {
        activity.startNetworkTimer();
    }
}
