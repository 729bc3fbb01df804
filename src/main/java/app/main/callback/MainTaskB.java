package app.main.callback;

import com.ixlano.www.MainActivity;

/**
 * Wraps startNetworkTimer so it can be posted to a handler.
 */
final public class MainTaskB implements Runnable {
    public final MainActivity activity;

    public MainTaskB(MainActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void run() {
        activity.startNetworkTimer();
    }
}
