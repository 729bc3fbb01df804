/*
 * Shows one rewarded video ad for the placement id given in the "posid" extra, then returns to the
 * caller with a boolean "reward" extra. onCreate starts the ad SDK and begins loading, and from
 * then on the SDK drives everything through the listener callbacks below. onADLoad shows the ad
 * once it is valid, while onReward, onADClose and onError each end the activity through
 * finishWithResult. The rewarded flag is the only state these callbacks share, so whichever
 * finishing callback runs first decides the value the caller receives.
 */
package com.ixlano.www.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import app.activity.callback.RewardAdStartLogListener
import app.jsbridge.BoxUtil
import com.ixlano.www.app.IxlaNoApp
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import java.util.Locale

class AdvertActivity : FragmentActivity(), RewardVideoADListener {
    private val tag = "AdvertActivity"
    private lateinit var posId: String
    private lateinit var rewardAD: RewardVideoAD;
    /**
     * Cleared when the ad loads or shows; set true by onReward and also by onError, so a failed ad
     * also returns reward true.
     */
    private var rewarded: Boolean = false;
    /**
     * The result code is always RESULT_OK, so callers must read the "reward" extra, which holds
     * rewarded as it stands at this moment.
     */
    private fun finishWithResult() {
        val data = Intent();
        data.putExtra("reward", rewarded)
        setResult(Activity.RESULT_OK, data)
        finish();
    }

    override fun onADClick() {
        Log.i(tag, "onADClick")
    }

    override fun onADClose() {
        Log.i(tag, "onADClose")
        finishWithResult()
    }

    override fun onADExpose() {
        Log.i(tag, "onADExpose")
    }

    override fun onADLoad() {
        // Types 0 and 1 log the same fields, except that type 0 also logs the video duration; any
        // other type logs nothing here.
        if (rewardAD.rewardAdType == 0) {
            Log.d(
                tag,
                "eCPMLevel = " + rewardAD.ecpmLevel + ", ECPM: " + rewardAD.ecpm
                        + " ,video duration = " + rewardAD.videoDuration + ", testExtraInfo:" + rewardAD.extraInfo["mp"] + ", request_id:" + rewardAD.extraInfo["request_id"]
            )
        } else if (rewardAD.rewardAdType == 1) {
            Log.d(
                tag,
                ("eCPMLevel = " + rewardAD.ecpmLevel + ", ECPM: " + rewardAD.ecpm + ", testExtraInfo: "
                        + rewardAD.extraInfo["mp"] + ", request_id: " + rewardAD.extraInfo["request_id"])
            )
        }
        // When the loaded ad is not valid, loading starts again and this callback is expected to
        // run again once that load completes.
        if (rewardAD != null && rewardAD.isValid()) {
            rewarded = false;
            Log.d(tag, "extraInfo:${rewardAD.extraInfo}")
            rewardAD.showAD()
        } else {
            rewardAD.loadAD()
        }
    }

    override fun onADShow() {
        rewarded = false;
        Log.i(tag, "onADShow")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails and the activity crashes if the extra is absent or is not a String.
        posId = intent.getSerializableExtra("posid") as String;
        // The SDK is initialised and started before RewardVideoAD is constructed below.
        GDTAdSdk.initWithoutStart(applicationContext, "YOUR_GDT_APP_ID");
        GDTAdSdk.start(RewardAdStartLogListener());
        BoxUtil.getUserId(applicationContext);
        // This activity is both context and listener, so every ad event arrives in the overrides
        // in this class.
        rewardAD = RewardVideoAD(
            this,
            posId,
            this, true,
        )
        rewardAD.loadAD()
    }

    override fun onDestroy() {
        super.onDestroy()
        val myApplication = applicationContext as IxlaNoApp
        // Drops this activity from the application's activities collection, so that collection
        // keeps no reference to it after destruction.
        myApplication.activities.remove(this);
    }

    override fun onError(adError: AdError?) {
        // If adError is null, both the code and the message are formatted as "null" and do not
        // throw.
        val error = String.format(
            Locale.getDefault(), "onError, error code: %d, error msg: %s",
            adError?.getErrorCode(), adError?.getErrorMsg()
        )
        Log.e(tag, "onError, adError=$error")
        rewarded = true;
        finishWithResult()
    }

    override fun onReward(map: MutableMap<String, Any>?) {
        Log.i(tag, "onReward")
        rewarded = true;
        finishWithResult()
    }

    override fun onVideoCached() {
        Log.i(tag, "onVideoCached")
    }

    override fun onVideoComplete() {
        Log.i(tag, "onVideoComplete")
    }

    /**
     * Consumes every touch that reaches the activity itself, so none is passed on.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
