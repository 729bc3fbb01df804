/*
 * Handles WeChat SDK pay callbacks: each incoming intent is dispatched to onReq or onResp. For a
 * response whose type is 5, onResp maps errCode to a toast, sends a weixin_pay broadcast when the
 * code is 0, and finishes the activity.
 */
package cn.rennotra.wujin.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.ixlano.www.utils.ToastUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    var wxApi : IWXAPI? = null
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v("微信支付工具","YOUR_WX_APP_ID")
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID")
        wxApi!!.handleIntent(intent,this)
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Updates getIntent before dispatching through the API object from onCreate.
        wxApi!!.handleIntent(intent,this)
    }
    override fun onReq(baseReq: BaseReq) {
        finish()
    }
    override fun onResp(baseResp: BaseResp) {
        // Compares the boxed 5 with type by value; other types get no toast, broadcast or finish.
        if (Integer.valueOf(5).equals(baseResp.type)){
            when (baseResp.errCode){
            0->{
                ToastUtil.mToast.setText("支付成功")
                ToastUtil.mToast.show()
                val intent = Intent()
                intent.action = "weixin_pay"
                // Only receivers in this app's package get weixin_pay.
                intent.setPackage(packageName)
                sendBroadcast(intent)
                finish()
            }
            -1->{
                ToastUtil.mToast.setText("商户信息错误")
                ToastUtil.mToast.show()
                finish()
            }
            -2->{
                ToastUtil.mToast.setText("您取消了支付")
                ToastUtil.mToast.show()
                finish()
            }
            else->{
                finish()
            }
        }
        }
    }
}
