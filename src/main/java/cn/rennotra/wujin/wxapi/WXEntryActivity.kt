/*
 * Handles WeChat SDK callbacks for login and sharing: each incoming intent is handed to the SDK,
 * which calls onReq or onResp on this activity. On success, a login response's code is saved in
 * WX_SP and authlogin is broadcast, a share response triggers a weixinshare broadcast, and every
 * path finishes the activity.
 */
package cn.rennotra.wujin.wxapi

import android.content.Context
import android.content.Intent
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
    private var wxApi : IWXAPI? = null
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v("微信分享工具","YOUR_WX_APP_ID")
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID", true)
        // Dispatches the launching intent to the handler methods below.
        wxApi!!.handleIntent(intent,this)
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent before dispatching through the API object created in onCreate.
        setIntent(intent)
        wxApi!!.handleIntent(intent,this)
    }
    override fun onReq(baseReq: BaseReq) {
        finish()
    }
    override fun onResp(baseResp: BaseResp) {
        when(baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK->{
                if(baseResp is SendAuth.Resp) {
                    val code = baseResp.code
                    val sharedPreferences = applicationContext.getSharedPreferences("WX_SP", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    // apply changes the in-memory preferences immediately and persists later, so
                    // an authlogin receiver in this process already sees the code.
                    editor.putString("code", code)
                    editor.apply()
                    val intent = Intent()
                    intent.action = "authlogin"
                    // Only receivers in this app's package get the broadcast.
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                }
                if(baseResp is SendMessageToWX.Resp) {
                    val intent = Intent()
                    intent.action = "weixinshare"
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                }
                finish()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL->{ finish() }
            BaseResp.ErrCode.ERR_AUTH_DENIED->{ finish() }
            else->{ finish() }
        }
        finish()
    }
}
