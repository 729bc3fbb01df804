/*
 * Logs the result of GDT ads SDK startup: a failure at error level with the exception text, and
 * success at info level with an empty message.
 */
package app.activity.callback

import android.util.Log
import com.qq.e.comm.managers.GDTAdSdk

class RewardAdStartLogListener : GDTAdSdk.OnStartListener {
    /**
     * GDT Ads SDK 初始化失败的回调函数
     *
     * @param exception Exception 初始化失败的原因对象
     */
    override fun onStartFailed(exception: Exception) {
        Log.e("gdt onStartFailed:", exception.toString())
    }

    override fun onStartSuccess() {
        Log.i("gdt onStartSuccess", "")
    }
}
