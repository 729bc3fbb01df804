/*
 * Wraps the WeChat open SDK for login, web-page sharing and payment, all through one lazily
 * created IWXAPI held in the companion object. Each entry point that talks to the WeChat app first
 * calls judgeCanGo, which creates and registers that shared instance via getWXAPI and returns
 * early if WeChat is not installed; the later iwxapi!! uses depend on that call coming first.
 * Login runs in two steps: weChatAuth sends the auth request, and once an authorization code is
 * stored in preferences, getAccessToken exchanges it on the activity's executor and saves the
 * tokens. It then chains into getPersonMessage, which hands the profile response back to the
 * activity on the UI thread.
 */
package com.ixlano.www.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.activity.BoxBaseActivity
import com.ixlano.www.modal.PrefParams
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WxManagerUtils {
    private lateinit var mContext: Context

    companion object {
        private val APP_ID = "WX_APP_ID_PLACEHOLDER"

        /**
         * These scene values are passed as the scene argument of WxUrlShare; the first targets a
         * friend chat and the second the timeline.
         */
        var WECHAT_FRIEND = SendMessageToWX.Req.WXSceneSession

        var WECHAT_TIMELINE = SendMessageToWX.Req.WXSceneTimeline

        /**
         * Shared by every caller in the process; only getWXAPI assigns it and nothing clears it.
         */
        private var iwxapi: IWXAPI? = null

        /**
         * Creates the API and registers the app id only on the first call; later calls return the
         * same instance and ignore appContext.
         */
        fun getWXAPI(appContext: Context): IWXAPI? {
            if (iwxapi == null) {
                iwxapi = WXAPIFactory.createWXAPI(appContext, APP_ID, true)
                iwxapi!!.registerApp(APP_ID)
            }
            return iwxapi
        }

        fun weChatAuth(appContext: Context) {
            // judgeCanGo also initializes iwxapi, which the non-null assertion below relies on.
            if (!judgeCanGo(appContext)) return
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "wx_login_ixlano"
            // sendReq only dispatches the request; no authorization result is returned here.
            iwxapi!!.sendReq(req)
        }

        fun WxUrlShare(url: String, title: String, description: String, bitmap: Bitmap, scene: Int, context: Context) {
            if (!judgeCanGo(context)) return
            val wxWebpageObject = WXWebpageObject()
            wxWebpageObject.webpageUrl = url
            val wxMediaMessage = WXMediaMessage(wxWebpageObject)
            wxMediaMessage.title = title
            wxMediaMessage.description = description
            //设置微信分享的缩略图
            wxMediaMessage.setThumbImage(bitmap)

            val req = SendMessageToWX.Req()
            // Uses the current time in milliseconds as the transaction id, so two shares sent in
            // the same millisecond get the same id.
            req.transaction = System.currentTimeMillis().toString()
            req.message = wxMediaMessage
            req.scene = scene //微信 0:WXSceneSession    朋友  1WXSceneTimeline  朋友圈  2WXSceneFavorite【收藏】
            iwxapi!!.sendReq(req)
        }

        /**
         * Reads the code saved under PrefParams.CODE, and a missing code becomes an empty string
         * in the URL. The context must be a BoxBaseActivity because its executor runs the request.
         */
        fun getAccessToken(context: Context) {
            val sharedPreferences: SharedPreferences = context.getSharedPreferences(PrefParams.spName, Context.MODE_PRIVATE)
            val code = sharedPreferences.getString(PrefParams.CODE, "")

            val editor = sharedPreferences.edit()

            val url = ("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID
                    + "&secret=WX_APP_SECRET_PLACEHOLDER" + "&code=" + code + "&grant_type=authorization_code")

            (context as BoxBaseActivity).executor.execute {
                // Blocking GET, run on the executor rather than the main thread.
                val result = OkHttpRequestUtils.doGet(url)
                try {
                    // Only JSONException is caught. Each field is written only when it is present
                    // and non-empty, so an error response with no tokens leaves previously stored
                    // values in place.
                    val jsonObject: JSONObject = JSON.parseObject(result)
                    val accessToken = jsonObject.getString("access_token")
                    val openid = jsonObject.getString("openid")
                    val refreshToken = jsonObject.getString("refresh_token")
                    if (accessToken != null && accessToken != "") {
                        editor.putString(PrefParams.ACCESS_TOKEN, accessToken)
                        editor.apply()
                    }
                    if (refreshToken != null && refreshToken != "") {
                        editor.putString(PrefParams.REFRESH_TOKEN, refreshToken)
                        editor.apply()
                    }
                    // The profile request starts only when an openid came back, and it reuses the
                    // access token from the same response.
                    if (openid != null && openid != "") {
                        editor.putString(PrefParams.WXOPENID, openid)
                        editor.apply()
                        getPersonMessage(context, accessToken, openid)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Also requires a BoxBaseActivity: it runs the GET on that activity's executor, then posts
         * the raw result string to wxauthcallback on the UI thread without parsing it.
         */
        fun getPersonMessage(context: Context, access_token: String, openid: String) {
            //这步成功后 获取 用户信息
            val url = "https://api.weixin.qq.com/sns/userinfo?access_token=$access_token&openid=$openid"
            (context as BoxBaseActivity).executor.execute {
                val result = OkHttpRequestUtils.doGet(url)
                context.runOnUiThread { context.wxauthcallback(result) }
            }
        }

        /**
         * json is the server's order response. Its appid, mch_id, prepay_id, noncestr, timestamp
         * and sign values are copied into the PayReq, while packageValue is fixed.
         */
        fun callWxPay(appContext: Context, json: JSONObject) {
            if (!judgeCanGo(appContext)) return
            // Registers again, although getWXAPI already registered when it created the instance.
            iwxapi!!.registerApp(APP_ID)

            val req = PayReq()
            //======服务器返回数据===== 开始
            req.appId = json.getString("appid")
            req.partnerId = json.getString("mch_id")
            req.prepayId = json.getString("prepay_id")
            req.nonceStr = json.getString("noncestr")
            req.timeStamp = json.getString("timestamp")
            req.packageValue = "Sign=WXPay"
            req.sign = json.getString("sign")
            //======服务器返回数据===== 结束
            req.extData = "app data" // optional
            iwxapi!!.sendReq(req)
        }

        /**
         * Returns false and shows a toast when WeChat is not installed. Calling it also creates
         * the shared API as a side effect.
         */
        fun judgeCanGo(applicationContext: Context) : Boolean {
            val api: IWXAPI? = getWXAPI(applicationContext)
            if (!api!!.isWXAppInstalled) {
                ToastUtil.show("请先安装微信应用")
                return false
            }
            return true
        }

    }




}
