/*
 * Loads and shows a full-screen interstitial ad for the "posid" placement, limited to videos
 * exactly "secnum" seconds long, then returns RESULT_OK with a boolean "reward" extra. onCreate
 * builds the ad and starts loading it. onADReceive attaches this activity as the reward listener
 * and shows the ad. onReward, onADClosed, onNoAD and onRenderFail all end through closeAndFinish.
 * rewarded is cleared on create and on render success, and set true by onReward or when the user
 * leaves the app through the ad.
 */
package com.ixlano.www.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import app.activity.callback.AdvertComplainListener
import app.activity.callback.FullScreenAdStartLogListener
import com.ixlano.www.app.IxlaNoApp
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.comm.listeners.ADRewardListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import java.util.Locale

class AdvertFullScreenActivity : FragmentActivity(), UnifiedInterstitialADListener,
    ADRewardListener {
    @JvmField val tag = "AdvertFullScreenActivity"
    private lateinit var posId: String
    private var rewarded: Boolean = false
    private var interstitialAD: UnifiedInterstitialAD? = null
    /**
     * Defaults to 10 seconds but is replaced in onCreate by "secnum", which is then used as both
     * the minimum and maximum video duration.
     */
    private var videoDuration = 10
    /**
     * The !! relies on interstitialAD having been built in onCreate, before any SDK callback can
     * arrive.
     */
    private fun closeAndFinish() {
        interstitialAD!!.close()
        val data = Intent();
        data.putExtra("reward", rewarded)
        setResult(Activity.RESULT_OK, data)
        finish();
    }

    override fun onADClicked() {
        Log.i(tag, "onADClicked")
    }

    override fun onADClosed() {
        Log.i(tag, "onADClosed")
        closeAndFinish()
    }

    override fun onADExposure() {
        Log.i(tag, "onADExposure")
    }

    override fun onADLeftApplication() {
        // Leaving the app through the ad counts as earning the reward; this happens after render
        // success, so that reset does not undo it.
        rewarded = true;
        Log.i(tag, "onADLeftApplication")
    }

    override fun onADOpened() {
        Log.i(tag, "onADOpened")
    }

    override fun onADReceive() {
        Log.i(tag, "onADReceive")
        // The reward listener is attached just before showing, so onReward can fire during
        // playback.
        interstitialAD!!.setRewardListener(this)
        interstitialAD!!.showFullScreenAD(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        posId = intent.getSerializableExtra("posid") as String;
        // Must be an Int extra; if it is absent or of another type, the cast crashes the activity.
        videoDuration = intent.getSerializableExtra("secnum") as Int
        GDTAdSdk.initWithoutStart(applicationContext, "YOUR_GDT_APP_ID");
        GDTAdSdk.start(FullScreenAdStartLogListener());
        rewarded = false;
        // This is null on every fresh instance, so the ad is built once per activity.
        if (interstitialAD == null) {
            interstitialAD = UnifiedInterstitialAD(this, posId, this)
            interstitialAD!!.setNegativeFeedbackListener(AdvertComplainListener(this))
            // With equal limits, for example secnum 15, only 15-second videos are requested.
            interstitialAD!!.setMinVideoDuration(videoDuration)
            interstitialAD!!.setMaxVideoDuration(videoDuration)
        }
        interstitialAD!!.loadFullScreenAD()
    }

    override fun onDestroy() {
        super.onDestroy()
        val myApplication = applicationContext as IxlaNoApp
        myApplication.activities.remove(this)
    }

    override fun onNoAD(p0: AdError?) {
        // A null p0 formats as "null" for both fields.
        val error = String.format(
            Locale.getDefault(), "onNoAD, error code: %d, error msg: %s",
            p0?.getErrorCode(), p0?.getErrorMsg()
        )
        Log.i(tag, "onNoAD $error")
        // With no ad, nothing has set rewarded, so the caller gets reward false.
        closeAndFinish()
    }

    override fun onRenderFail() {
        Log.i(tag, "onRenderFail")
        closeAndFinish()
    }

    override fun onRenderSuccess() {
        rewarded = false;
        Log.i(tag, "onRenderSuccess")
    }

    override fun onReward(map: MutableMap<String, Any>?) {
        // transId is read from the reward map and logs as "null" when it is missing.
        Log.i(tag, "onReward ${map?.get("transId")}")
        rewarded = true;
        closeAndFinish();
    }

    override fun onVideoCached() {
        Log.i(tag, "onVideoCached")
    }

    /**
     * Swallows touches on the activity itself.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
