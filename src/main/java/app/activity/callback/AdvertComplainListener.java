/*
 * Feedback listener for the full-screen advert activity; its one callback, onComplainSuccess, only
 * logs the event under the activity's tag.
 */
package app.activity.callback;

import android.util.Log;

import com.ixlano.www.activity.AdvertFullScreenActivity;
import com.qq.e.comm.listeners.NegativeFeedbackListener;

final public class AdvertComplainListener implements NegativeFeedbackListener {
    public final AdvertFullScreenActivity activity;

    public AdvertComplainListener(AdvertFullScreenActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void onComplainSuccess() {
        Log.i(activity.tag, "onComplainSuccess");
    }
}
