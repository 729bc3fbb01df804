// Stand-in for the Tencent GDT ad SDK (not served by any registry here): a full-screen
// interstitial ad that loads, shows, rewards and closes, each callback posted on the main looper:
// loadFullScreenAD() -> onADReceive, onVideoCached; showFullScreenAD() -> onRenderSuccess,
// onADOpened, onADExposure, the reward listener's onReward, onADClosed. close() drops the callbacks
// still pending. No network, no video.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.listeners.ADRewardListener;
import com.qq.e.comm.listeners.NegativeFeedbackListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Simulates the ad from two flags: showFullScreenAD answers onRenderFail unless a load's posted
 * onADReceive has already run and close() has not been called since the last load, and each show
 * uses up that load. Only a reward listener set before the show gets a reward; the video durations
 * and the feedback listener are only stored.
 */
public class UnifiedInterstitialAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private ADRewardListener rewardListener;
    private NegativeFeedbackListener negativeFeedbackListener;
    private int minVideoDuration;
    private int maxVideoDuration;
    private boolean loaded;
    private boolean closed;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void setRewardListener(ADRewardListener listener) {
        rewardListener = listener;
    }

    public void setNegativeFeedbackListener(NegativeFeedbackListener listener) {
        negativeFeedbackListener = listener;
    }

    public void setMinVideoDuration(int seconds) {
        minVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void loadFullScreenAD() {
        closed = false;
        if (GDTAdSdk.isNoFill()) {
            handler.post(() -> listener.onNoAD(new AdError(5004, "no ad")));
            return;
        }
        handler.post(() -> {
            loaded = true;
            listener.onADReceive();
        });
        handler.post(listener::onVideoCached);
    }

    public void showFullScreenAD(Activity activity) {
        if (!loaded || closed) {
            handler.post(listener::onRenderFail);
            return;
        }
        loaded = false;
        handler.post(listener::onRenderSuccess);
        handler.post(listener::onADOpened);
        handler.post(listener::onADExposure);
        final ADRewardListener reward = rewardListener;
        if (reward != null) {
            handler.post(() -> {
                Map<String, Object> map = new HashMap<>();
                map.put("transId", UUID.randomUUID().toString());
                reward.onReward(map);
            });
        }
        handler.post(listener::onADClosed);
    }

    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
    }

    // ---- for runs and tests ----

    public String getPosId() {
        return posId;
    }

    public int getMinVideoDuration() {
        return minVideoDuration;
    }

    public int getMaxVideoDuration() {
        return maxVideoDuration;
    }

    public boolean isClosed() {
        return closed;
    }

    public NegativeFeedbackListener getNegativeFeedbackListener() {
        return negativeFeedbackListener;
    }
}
