/*
 * Receives payment results from the WeChat Open SDK and reports them to the user. onCreate creates
 * the IWXAPI handle and hands it the launching intent, onNewIntent repeats that for intents sent
 * to a running instance, and the SDK then calls onReq or onResp. onResp acts only on pay
 * responses: it shows a toast for success, error and cancel, and on success also sends a
 * "weixin_pay" broadcast.
 */
package cn.rennotra.xxj.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.ixlano.www.utils.ToastUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private var api : IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val APP_ID = "YOUR_WECHAT_APP_ID"
        Log.v("微信支付工具", APP_ID)
        api = WXAPIFactory.createWXAPI(this, APP_ID)
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
        finish()
    }

    override fun onResp(baseResp: BaseResp) {
        //微信支付回调
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (baseResp.errCode) {
                // 0 is the SDK's ERR_OK and -2 its ERR_USER_CANCEL; codes other than 0, -1 and -2
                // finish without a toast.
                0 -> {
                    ToastUtil.mToast.setText("支付成功")
                    ToastUtil.mToast.show()

                    val intent: Intent = Intent().apply {
                        action = "weixin_pay"//广播名称
                    }
                    this.sendBroadcast(intent)

                    finish()
                }
                -1 -> {
                    ToastUtil.mToast.setText("商户信息错误")
                    ToastUtil.mToast.show()
                    finish()
                }
                -2 -> {
                    ToastUtil.mToast.setText("您取消了支付")
                    ToastUtil.mToast.show()
                    finish()
                }
                else -> {
                    finish()
                }
            }
        }
    }
}
