// Stand-in for the Tencent GDT ad SDK (not served by any registry here): a reward video ad that
// loads, shows, rewards and closes, each callback posted on the main looper in the SDK's order:
// loadAD() -> onADLoad, onVideoCached; showAD() -> onADShow, onADExpose, onReward,
// onVideoComplete, onADClose. No network, no video.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RewardVideoAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private final boolean volumeOn;
    private final Map<String, Object> extraInfo = new HashMap<>();
    private boolean loaded;
    private boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
        this.volumeOn = volumeOn;
    }

    public void loadAD() {
        if (GDTAdSdk.isNoFill()) {
            post(() -> listener.onError(new AdError(5004, "no ad")));
            return;
        }
        post(() -> {
            loaded = true;
            shown = false;
            listener.onADLoad();
        });
        post(listener::onVideoCached);
    }

    public void showAD() {
        if (!isValid()) {
            post(() -> listener.onError(new AdError(4014, "ad not loaded or already shown")));
            return;
        }
        shown = true;
        post(listener::onADShow);
        post(listener::onADExpose);
        post(() -> {
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", UUID.randomUUID().toString());
            listener.onReward(reward);
        });
        post(listener::onVideoComplete);
        post(listener::onADClose);
    }

    /** True between a finished load and the next showAD. */
    public boolean isValid() {
        return loaded && !shown;
    }

    public int getRewardAdType() {
        return 0;
    }

    public String getEcpmLevel() {
        return null;
    }

    public int getEcpm() {
        return -1;
    }

    public int getVideoDuration() {
        return 0;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    // ---- for runs and tests ----

    public String getPosId() {
        return posId;
    }

    public boolean isVolumeOn() {
        return volumeOn;
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
