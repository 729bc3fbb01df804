/*
 * Runnable that finishes the held BoxPayActivity when run, so the close can be scheduled on
 * whatever handler or thread the caller chooses.
 */
package app.activity.callback;

import com.ixlano.www.activity.BoxPayActivity;

final public class PayFinishRunnable implements Runnable {
    public final BoxPayActivity activity;

    public PayFinishRunnable(BoxPayActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
