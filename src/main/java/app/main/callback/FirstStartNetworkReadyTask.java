package app.main.callback;

import com.ixlano.www.MainActivity;

/**
 * Wraps onNetworkReady so it can be posted to a handler.
 */
final public class FirstStartNetworkReadyTask implements Runnable {
    public final MainActivity activity;

    public FirstStartNetworkReadyTask(MainActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void run() {
        activity.onNetworkReady();
    }
}
