/*
 * Receives the GDT ads SDK's start callback and only logs it: a failure as an error with the
 * exception text, success as info.
 */
package app.activity.callback

import android.util.Log
import com.qq.e.comm.managers.GDTAdSdk

class FullScreenAdStartLogListener : GDTAdSdk.OnStartListener {
    /**
     * Same as RewardAdStartLogListener: start results are only logged.
     */
    override fun onStartFailed(exception: Exception) {
        Log.e("gdt onStartFailed:", exception.toString())
    }

    override fun onStartSuccess() {
        Log.i("gdt onStartSuccess", "")
    }
}
