/*
 * Robolectric tests of payment and rewarded adverts. A pay order goes from the home page's
 * JavaScript bridge to BoxPayActivity. The WeChat Pay round trip is tested, with answers through
 * WXPayEntryActivity under three package names. Alipay results are checked, along with the toasts
 * for a missing WeChat app or a failed order. Before each test a user with id 7 is cached and the
 * static WeChat API is cleared; after each test advert fill is restored. installWeChat must run
 * before a WeChat payment is confirmed, and weChatAnswers rebuilds the reply intent WeChat would
 * send.
 */
package com.ixlano.www

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.jsbridge.BoxUtil
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.activity.AdvertActivity
import com.ixlano.www.activity.AdvertFullScreenActivity
import com.ixlano.www.activity.BoxPayActivity
import com.ixlano.www.utils.AndroidInterfaceForJS
import com.ixlano.www.utils.WxManagerUtils
import com.qq.e.comm.managers.GDTAdSdk
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/** Payment (BoxPayActivity, WeChat Pay, Alipay) and the rewarded adverts. */
@RunWith(RobolectricTestRunner::class)
class PayAdvertTest {
    private val server = TestServer.server
    /**
     * A getter, so every use reads the current application rather than one captured when the class
     * was built.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * amount 12.50 is charged and shown with two decimals; price 15 is the list price; duty 8.5 is
     * shown as the discount; orderid 42 reaches the server as the string "42".
     */
    private val order = """{"amount":12.50,"price":15,"duty":8.5,"orderno":"NO2024001","subject":"全年会员","orderid":42}"""

    @Before
    fun signedIn() {
        // Id 7 is what the server later records as userid "7" on placed orders.
        BoxUtil.putCacheEntry(app, "JIANZHUBOX_USER", JSONObject().fluentPut("id", 7).fluentPut("token", "tok7"))
        // the WeChat API is kept once per process; each test has its own application
        WxManagerUtils::class.java.getDeclaredField("iwxapi").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun adsFill() = GDTAdSdk.setNoFill(false)

    private fun home(): MainActivity {
        // The flag is written into the cache before MainActivity is built; the home page counts as
        // ready once its mask image is gone.
        BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the home page") { main.maskImage.visibility == View.GONE }
        return main
    }

    private fun payScreen(params: String): BoxPayActivity = Robolectric.buildActivity(BoxPayActivity::class.java,
        Intent(app, BoxPayActivity::class.java).putExtra("params", params)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The resource id the background was created from, which tells check apart from check_open.
     */
    private fun Activity.checkOf(id: Int) = shadowOf(findViewById<ImageView>(id).background).createdFromResId

    /** The WeChat app's part: it is installed (with its signature) and names its pay screen. */
    private fun installWeChat() {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // Unlike the login test, this package also carries application metadata naming the pay
        // entry class.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet.pay.ui.PayUI") }
            }
        })
    }

    /** The WeChat app's part: it answers a pay request by starting the app's WXPayEntryActivity with a PayResp. */
    private fun weChatAnswers(entry: String, code: Int): Activity {
        // The PayResp with the given errCode is written into the extras in the SDK's own bundle
        // layout.
        val resp = Bundle().also { PayResp().apply { errCode = code }.toBundle(it) }
        val content = "weixin://pay"
        val sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT
        // The checksum extra is computed by WxChecksum.a from the same content, SDK version and
        // package set above, so those three values must stay in step.
        val intent = Intent().setClassName(app, entry).putExtras(resp).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdk).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, sdk, "com.tencent.mm"))
        return startNamed(intent)
    }

    @Test
    fun callpayOpensThePayScreenWithTheOrder() {
        val main = home()
        // The page reaches the app through the JavaScript interface named "android".
        val js = shadowOf(main.homeFragment.agentWeb.webCreator.webView).getJavascriptInterface("android") as AndroidInterfaceForJS
        js.callpay(order)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(BoxPayActivity::class.java.name, started.component!!.className)
        val pay = Robolectric.buildActivity(BoxPayActivity::class.java, started).setup().get()
        assertEquals("NO2024001", pay.text(R.id.tvOrderNo))
        assertEquals("全年会员", pay.text(R.id.tvOrderSubject))
        // Prices are shown as given: 15 as "￥15", 12.50 as "￥12.50", duty 8.5 inside the discount
        // text.
        assertEquals(listOf("￥15", "￥12.50", "(8.5折)"), listOf(pay.text(R.id.priceView), pay.text(R.id.amountView), pay.text(R.id.discountView)))
        assertEquals("确认支付  ￥12.50", pay.text(R.id.confirm))
        // WeChat is selected by default; tapping the Alipay row swaps the two check images.
        assertEquals(listOf(R.drawable.check_open, R.drawable.check), listOf(pay.checkOf(R.id.img_check_wechat), pay.checkOf(R.id.img_check_ali)))
        pay.findViewById<View>(R.id.aliContainer).performClick()
        assertEquals(listOf(R.drawable.check, R.drawable.check_open), listOf(pay.checkOf(R.id.img_check_wechat), pay.checkOf(R.id.img_check_ali)))
        pay.findViewById<View>(R.id.confirm).performClick()
        // The order is placed asynchronously, so the server's order list is polled for pay "ali",
        // orderid "42" and user "7".
        waitFor("the Alipay order") { server.orders.any { it.getString("pay") == "ali" && it.getString("orderid") == "42" && it.getString("userid") == "7" } }
        waitFor("the Alipay SDK's answer") { pay.isFinishing }
    }

    @Test
    fun weChatPayOrdersPaysAndClosesOnWeChatsAnswer() {
        installWeChat()
        val pay = payScreen(order)
        // Orders already recorded by earlier tests are skipped, so only this click's order is
        // matched.
        val before = server.orders.size
        pay.findViewById<View>(R.id.confirm).performClick()
        var request: Intent? = null
        // The request is started after the server answers, so the started-activity queue is polled
        // and the hit kept in request.
        waitFor("the pay request to WeChat") { request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; request != null }
        val sent = server.orders.drop(before).single { it.getString("pay") == "wx" }
        assertEquals("com.tencent.mm", request!!.component!!.packageName)
        val req = PayReq().apply { fromBundle(request!!.extras) }
        // The PayReq sent to WeChat must carry the prepay id, nonce and sign the server recorded
        // for this order.
        assertEquals(listOf(sent.getString("prepay_id"), sent.getString("noncestr"), sent.getString("sign")), listOf(req.prepayId, req.nonceStr, req.sign))

        // Code 0 toasts success and finishes the entry screen; the pay screen then closes as well.
        val entry = weChatAnswers("com.ixlano.www.wxapi.WXPayEntryActivity", 0)
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertTrue(entry.isFinishing)
        waitFor("the pay screen to close") { pay.isFinishing }
    }

    @Test
    fun weChatAnswersOfEachAppIdToastTheirTexts() {
        // Each of the three entry classes must map -1, -2 and 0 to the same toasts.
        for (entry in listOf("com.ixlano.www.wxapi.WXPayEntryActivity", "cn.rennotra.wujin.wxapi.WXPayEntryActivity",
                "cn.rennotra.xxj.wxapi.WXPayEntryActivity")) {
            for ((code, text) in listOf(-1 to "商户信息错误", -2 to "您取消了支付", 0 to "支付成功")) {
                // Broadcasts are counted first, so only those sent by this answer are compared;
                // only code 0 sends weixin_pay.
                val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.size
                assertTrue(weChatAnswers(entry, code).isFinishing)
                assertEquals(text, ShadowToast.getTextOfLatestToast())
                val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.drop(sent).map { it.action }
                assertEquals(if (code == 0) listOf("weixin_pay") else listOf(), broadcasts)
            }
        }
    }

    @Test
    fun alipayOrdersAndTheSdksAnswerReachesThePayHandler() {
        val pay = payScreen(order)
        pay.findViewById<View>(R.id.aliContainer).performClick()
        pay.findViewById<View>(R.id.confirm).performClick()
        // The served SDK answers at once here: without the Alipay app, and with the test clock under its
        // 3-second repeat guard, payV2 gives resultStatus 5000 (重复请求) and goes to no server.
        waitFor("the SDK's answer") { pay.isFinishing }
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        // The last order on the server is the Alipay one for order 42 and carries an orderstr.
        assertTrue(server.orders.last().let { it.getString("pay") == "ali" && it.getString("orderid") == "42" && it.getString("orderstr") != null })
    }

    @Test
    fun alipayResultsAtThePayHandler() {
        // the Alipay app's answers, as the SDK hands them on from payV2
        val pending = payScreen(order)
        // Message what 1 with the result map; 8000 toasts that the result is being confirmed and
        // keeps the screen open.
        pending.payHandler.sendMessage(Message.obtain(null, 1, mapOf("resultStatus" to "8000")))
        // Runs the queued handler message on the main looper before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast())
        assertFalse(pending.isFinishing)
        // 6001 toasts failure and finishes the screen.
        pending.payHandler.sendMessage(Message.obtain(null, 1, mapOf("resultStatus" to "6001")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertTrue(pending.isFinishing)
        val paid = payScreen(order)
        // 9000 toasts success; the screen closes later, so it is polled.
        paid.payHandler.sendMessage(Message.obtain(null, 1, mapOf("resultStatus" to "9000", "result" to "{}", "memo" to "")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        waitFor("the paid screen to close") { paid.isFinishing }
    }

    @Test
    fun withoutWeChatOrWithAFailedOrderThePayScreenSaysSo() {
        // With no WeChat package installed, confirming only shows the install-WeChat toast.
        payScreen(order).findViewById<View>(R.id.confirm).performClick()
        waitFor("the WeChat check") { ShadowToast.getTextOfLatestToast() == "请先安装微信应用" }
        // Without price or duty the price row is hidden and only the actual amount "￥3" is shown.
        val pay = payScreen("""{"amount":3,"orderno":"NO2","subject":"单篇"}""")
        assertEquals(View.GONE, pay.findViewById<View>(R.id.priceLinearLayout).visibility)
        assertEquals("￥3", pay.text(R.id.tvActualAmount))
        pay.findViewById<View>(R.id.confirm).performClick()
        // For this payload, ordering fails by both WeChat and Alipay, each with its own toast, and
        // the screen stays open.
        waitFor("the WeChat failure") { ShadowToast.getTextOfLatestToast() == "生成微信订单失败，请稍后再支付" }
        pay.findViewById<View>(R.id.aliContainer).performClick()
        pay.findViewById<View>(R.id.confirm).performClick()
        waitFor("the Alipay failure") { ShadowToast.getTextOfLatestToast() == "生成支付宝订单失败，请稍后再支付" }
        assertFalse(pay.isFinishing)
    }

    /**
     * type 1 opens AdvertActivity and type 2 AdvertFullScreenActivity, both requested with
     * REQUEST_AD. The ad screen finishes once the looper is idle, and its result is passed back to
     * MainActivity. The return value is the last JavaScript MainActivity ran in the home WebView.
     */
    private fun advert(main: MainActivity, type: Int, expected: Class<*>): String {
        main.showAdvert("pos-$type", type, 15)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(expected.name, started.intent.component!!.className)
        assertEquals(main.REQUEST_AD, started.requestCode)
        @Suppress("UNCHECKED_CAST")
        val ad = Robolectric.buildActivity(expected as Class<Activity>, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        return shadowOf(main.homeFragment.agentWeb.webCreator.webView).lastEvaluatedJavascript
    }

    @Test
    fun aRewardedAdvertTellsThePage() {
        assertEquals("javascript:rewarded()", advert(home(), 1, AdvertActivity::class.java))
    }

    @Test
    fun theFullScreenAdvertRewardsOrIsCanceledWithoutAnAd() {
        val main = home()
        assertEquals("javascript:rewarded()", advert(main, 2, AdvertFullScreenActivity::class.java))
        // With no fill the full-screen advert ends without an ad and the page gets
        // advert_canceled(); the @After method turns fill back on.
        GDTAdSdk.setNoFill(true)
        assertEquals("javascript:advert_canceled()", advert(main, 2, AdvertFullScreenActivity::class.java))
    }
}
