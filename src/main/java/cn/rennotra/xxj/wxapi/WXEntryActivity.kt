/*
 * Receives the WeChat Open SDK's callback intents and turns successful login or share results into
 * broadcasts. onCreate builds the IWXAPI handle and passes the launching intent to it, and
 * onNewIntent does the same for later intents, so the SDK calls back onReq or onResp. An auth
 * response's code is saved in the "WX_SP" preferences before the "authlogin" broadcast, so a
 * receiver can read it there. A share response sends "weixinshare", and every request or response
 * finishes the activity.
 */
package cn.rennotra.xxj.wxapi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val APP_ID = "YOUR_WECHAT_APP_ID"
        Log.v("微信分享工具", APP_ID)
        api = WXAPIFactory.createWXAPI(this, APP_ID,true)
        api!!.handleIntent(intent, this)
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this callback, not the one that
        // started the activity.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
        finish()
    }

    override fun onResp(baseResp: BaseResp) {
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // Only the success branch looks at the response type; denied, cancelled and other
                // codes close the activity without any broadcast.
                if (baseResp is SendAuth.Resp) {
                    val code = baseResp.code
                    val sharedPreferences: SharedPreferences =
                        applicationContext.getSharedPreferences(
                            "WX_SP",
                            Context.MODE_PRIVATE
                        )
                    val editor: SharedPreferences.Editor = sharedPreferences.edit()
                    editor.putString("code", code)
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a reader in this process sees the code when the broadcast
                    // arrives.
                    editor.apply()

                    //发送广播出去，让接收方获取code
                    val intent: Intent = Intent().apply {
                        action = "authlogin"
                    }
                    sendBroadcast(intent)
                }


                if (baseResp is SendMessageToWX.Resp) {
                    val intent: Intent = Intent().apply {
                        action = "weixinshare"
                    }
                    sendBroadcast(intent)
                }

                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                finish()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                finish()
            }
            else -> {
                finish()
            }
        }
        finish()
    }

}
