/*
 * Robolectric tests for sharing a document or a page to QQ and WeChat, for the answers WeChat
 * sends back after sign-in and share, and for file shares through the system chooser. Each test
 * builds MainActivity through started(), which skips the agreement, waits for the home page and
 * server settings, and sends the page's user info over the JavaScript bridge. Document shares then
 * go through viewer(), which attaches the PDF fragment holding doc. Results are read where they
 * leave the app: Tencent's recorded share parameters, the intent the WeChat SDK starts, toasts,
 * and the log entries the test server collects.
 */
package com.ixlano.www

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import app.browser.WxFriendShareClickListener
import app.browser.WxTimelineShareClickListener
import app.browser.QqShareClickListener
import app.browser.ShareRunnable
import app.doc.model.PdfInfo
import app.jsbridge.BoxUtil
import com.ixlano.www.fragment.BoxPdfViewer
import com.ixlano.www.utils.AndroidInterfaceForJS
import com.ixlano.www.utils.WxManagerUtils
import com.tencent.mm.opensdk.channel.a.a as WxChecksum
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.tauth.Tencent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Its log list can hold entries from earlier steps, so log checks use any with a distinct menu
     * name or request user rather than counting.
     */
    private val server = TestServer.server
    /**
     * A getter, so each use reads the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Holds the server settings the app stores, such as share texts and base URLs; assertions
     * compare against these rather than fixed texts.
     */
    private fun prefs() = app.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)

    /** Plays an installed app; WeChat carries the signature its SDK checks for. */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        // ISO-8859-1 maps every byte to one char, so hex text inside the class file survives the
        // conversion unchanged.
        val sdk = String(javaClass.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes(), Charsets.ISO_8859_1)
        // The first hex run with this prefix becomes the installed package's only signature.
        signatures = arrayOf(Signature(Regex("308202eb[0-9a-f]+").find(sdk)!!.value))
    })

    @Before
    fun reset() {
        // Clears Tencent's recorded shares, which withoutQqNothingIsShared relies on when it
        // expects a share count of zero.
        Tencent.reset()
        // the WeChat API object is made once a process, on the context of its first call
        WxManagerUtils::class.java.getDeclaredField("iwxapi").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Set by started(); the file-share test drives it through pause, stop and destroy to reach the
     * activity's cleanup.
     */
    private lateinit var home: ActivityController<MainActivity>

    /** MainActivity after an agreed first start, with the home page and settings loaded and the page's getuserinfo call. */
    private fun started(): MainActivity {
        // Without this flag MainActivity opens the agreement screen first, as StartupTest shows,
        // and the home page would not load.
        BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home.get()
        // All three must hold before a share: the mask gone, the share icon bytes used as a
        // thumbnail, and the wxtimeline text from the server settings.
        waitFor("the home page and settings") { main.maskImage.visibility == View.GONE && BoxUtil.getShareIconBytes(main) != null && prefs().getString("wxtimeline", "") != "" }
        // Points baseapp at the test server's open API so page shares log there; vercode 0.01 is
        // replaced in aPageShareBeforeTheVercodeLogsTheAppVersion by a call without it.
        bridge(main).getuserinfo("""{"fbs":"fansview","vercode":0.01,"baseapp":"${server.baseUrl()}bxapiopenv2/open/"}""")
        return main
    }

    /**
     * The object registered as "android" on the home web view; calling its methods directly does
     * what a page's script would.
     */
    private fun bridge(main: MainActivity) = shadowOf(main.homeFragment.agentWeb.webCreator.webView).getJavascriptInterface("android") as AndroidInterfaceForJS

    /**
     * These fields feed the expected results: channelkey and filename give the log name suffix
     * 规范-规范一, and channel with relativepath gives the target
     * /pages/document/index?furl=sgz/1022.pdf.
     */
    private val doc = PdfInfo().apply { filename = "规范一"; channel = "/pages/document/index"; channelkey = "规范"; dataid = 7; filecachekey = "sgz/1022.pdf"; relativepath = "sgz/1022.pdf" }

    /** The program's viewer holding a document as openPdf and its set-up leave it (its page view is another issue's job). */
    private fun viewer(main: MainActivity): BoxPdfViewer {
        val v = main.pdfViewerFragment
        v._pdfInfor = doc
        // Capping at CREATED attaches the fragment without building its view; commitNow makes it
        // attached before the listeners read it.
        main.supportFragmentManager.beginTransaction().add(v, "pdf").setMaxLifecycle(v, Lifecycle.State.CREATED).commitNow()
        v.mContext = main
        v.remark = doc.filename
        return v
    }

    /**
     * Waits rather than asserts, since the log request reaches the server after the click returns.
     */
    private fun logged(menuname: String) = waitFor("the log $menuname") { server.boxLogs.any { it.getString("menuname") == menuname } }

    @Test
    fun qqShareFromTheViewerAndThePage() {
        install("com.tencent.mobileqq")
        val main = started()
        // The listener is built around the viewer, so the document and context it shares come from
        // the fields viewer() set.
        QqShareClickListener(viewer(main)).onClick(null)
        val p = Tencent.getLastShareParams()
        assertEquals("规范一", p.getString("title"))
        assertEquals(prefs().getString("share", ""), p.getString("summary"))
        val base = prefs().getString("BASE_URL", "")
        // The QQ target is BASE_URL, the bridge page and the URL-encoded channel with furl; it
        // carries no id, unlike the WeChat URL below.
        assertEquals(base + "ixlano_bridge.html?sender=0&from=wx&target=" + URLEncoder.encode("/pages/document/index?furl=sgz/1022.pdf", "UTF-8"), p.getString("targetUrl"))
        assertEquals(base + "img/logo.png", p.getString("imageUrl"))
        assertEquals("IxlaNo", p.getString("appName"))
        logged("QQ好友分享:规范-规范一")

        // A page share returns an empty string on success, and its own target and sharecontent
        // replace the document's values and the share setting.
        assertEquals("", bridge(main).callqqshare("""{"version":"1","baseapp":"x","type":"web","target":"https://t.example/d","sharetitle":"标题","sharecontent":"内容","dataid":"9"}"""))
        assertEquals("https://t.example/d", Tencent.getLastShareParams().getString("targetUrl"))
        assertEquals("内容", Tencent.getLastShareParams().getString("summary"))
        // A page share logs under the bare menu name with its dataid as requestuser, so dataid 9
        // shows up as requestuser "9".
        waitFor("the page's log") { server.boxLogs.any { it.getString("menuname") == "QQ好友分享" && it.getString("requestuser") == "9" } }
    }

    @Test
    fun aPageShareBeforeTheVercodeLogsTheAppVersion() {
        install("com.tencent.mobileqq")
        val main = started()
        // Sends the user info again without vercode, replacing the 0.01 that started() gave.
        bridge(main).getuserinfo("""{"fbs":"fansview","baseapp":"${server.baseUrl()}bxapiopenv2/open/"}""")
        // the viewer's share logs through the newer generation's tracker, the page's through the older one
        QqShareClickListener(viewer(main)).onClick(null)
        // Both logs carry deviceversion "1.0" although the two paths log through different
        // trackers.
        waitFor("the viewer's log") { server.boxLogs.any { it.getString("menuname") == "QQ好友分享:规范-规范一" && it.getString("deviceversion") == "1.0" } }
        assertEquals("", bridge(main).callqqshare("""{"version":"1","baseapp":"x","type":"web","target":"https://t.example/d","dataid":"11"}"""))
        waitFor("the page's log") { server.boxLogs.any { it.getString("requestuser") == "11" && it.getString("deviceversion") == "1.0" } }
    }

    @Test
    fun withoutQqNothingIsShared() {
        // No QQ package is installed here, so both share paths must stop before reaching Tencent.
        val main = started()
        QqShareClickListener(viewer(main)).onClick(null)
        assertEquals("您还没有安装QQ。", ShadowToast.getTextOfLatestToast())
        // The page's call reports the failure as its return value instead of the empty string.
        assertEquals("没有找到手机QQ", bridge(main).callqqshare("""{"version":"1","baseapp":"x"}"""))
        assertEquals(0, Tencent.getShareCount())
    }

    /** The next request the WeChat SDK handed to the WeChat app. */
    private fun sentToWeChat(): SendMessageToWX.Req {
        var started: Intent? = null
        // nextStartedActivity consumes the intent it returns, so each call of this helper yields
        // the next request in order.
        waitFor("the request to WeChat") { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals("com.tencent.mm", started!!.component!!.packageName)
        // The SDK's own fromBundle rebuilds the request from the started intent's extras.
        return SendMessageToWX.Req().apply { fromBundle(started!!.extras) }
    }

    @Test
    fun weChatShareFromTheViewerAndThePage() {
        install("com.tencent.mm")
        val main = started()
        val v = viewer(main)
        v.popupWindow = android.widget.PopupWindow(View.inflate(main, R.layout.pdf_shares, null))
        WxFriendShareClickListener(v).onClick(null)
        val friend = sentToWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene)
        // For a WeChat friend share the title comes from the share setting and the description is
        // the file name, the reverse of the QQ share.
        assertEquals(prefs().getString("share", ""), friend.message.title)
        assertEquals("规范一", friend.message.description)
        assertTrue(friend.message.thumbData.isNotEmpty())
        // WeChat uses HOME_DOMAIN_URL and app_bridge.html, and puts id=7 from dataid before furl.
        assertEquals(prefs().getString("HOME_DOMAIN_URL", "") + "app_bridge.html?sender=0&from=wx&target=" + URLEncoder.encode("/pages/document/index?id=7&furl=sgz/1022.pdf", "UTF-8"),
            (friend.message.mediaObject as WXWebpageObject).webpageUrl)
        logged("微信好友分享:规范-规范一")
        WxTimelineShareClickListener(v).onClick(null)
        val timeline = sentToWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene)
        // The timeline share takes its description from the wxtimeline setting instead.
        assertEquals(prefs().getString("wxtimeline", ""), timeline.message.description)
        logged("微信朋友圈分享:规范-规范一")

        // a page's share without istimeline is refused
        assertEquals("参数错误", bridge(main).callwxshare("""{"version":"1","baseapp":"x","type":"web","target":"https://t.example/d"}"""))
        // without its own texts the page's share takes the server's settings
        assertEquals("", bridge(main).callwxshare("""{"version":"1","baseapp":"x","istimeline":false,"type":"web","target":"https://t.example/d","dataid":"9"}"""))
        val page = sentToWeChat()
        assertEquals("https://t.example/d", (page.message.mediaObject as WXWebpageObject).webpageUrl)
        // A friend share from a page takes sharetitle and share as title and description.
        assertEquals(prefs().getString("sharetitle", "") to prefs().getString("share", ""), page.message.title to page.message.description)
        waitFor("the page's log") { server.boxLogs.any { it.getString("menuname") == "微信好友分享" && it.getString("requestuser") == "9" } }
        assertEquals("", bridge(main).callwxshare("""{"version":"1","baseapp":"x","istimeline":true,"type":"web","target":"https://t.example/d"}"""))
        val pageTimeline = sentToWeChat()
        // A timeline share from a page takes wxtimeline as title, keeping share as description.
        assertEquals(prefs().getString("wxtimeline", "") to prefs().getString("share", ""), pageTimeline.message.title to pageTimeline.message.description)
    }

    @Test
    fun withoutWeChatTheShareToasts() {
        val main = started()
        WxFriendShareClickListener(viewer(main)).onClick(null)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "请先安装微信应用" }
        // The toast is the only result; no intent reached WeChat.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The intent WeChat answers with, as its SDK builds it. */
    private fun weChatAnswer(target: String, resp: BaseResp): Intent {
        // The same content string goes into both the extras and the checksum, so they must match.
        val content = "weixin://sendresp"
        // The SDK's own checksum routine over content, version 1 and package makes the answer one
        // the receiving side accepts.
        return Intent().setClassName(app, target).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, 1, "com.tencent.mm"))
    }

    @Test
    fun weChatSignInAndShareAnswers() {
        val main = started()
        val signIn = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c0de" }
        // The sign-in answer goes to the app's own entry activity, which handles it and finishes.
        val entry = startNamed(weChatAnswer("com.ixlano.www.wxapi.WXEntryActivity", signIn))
        assertTrue(entry.isFinishing)
        // The sign-in code is kept in WX_SP under "code".
        assertEquals("c0de", app.getSharedPreferences("WX_SP", Context.MODE_PRIVATE).getString("code", ""))
        val webView = main.homeFragment.agentWeb.webCreator.webView
        waitFor("wechatauthed") { shadowOf(webView).lastEvaluatedJavascript?.startsWith("javascript:wechatauthed(") == true }
        // The page call looks like javascript:wechatauthed('{...}'); the JSON between (' and ') is
        // parsed.
        val sent = com.alibaba.fastjson.JSON.parseObject(shadowOf(webView).lastEvaluatedJavascript!!.substringAfter("('").substringBeforeLast("')"))
        assertEquals("c0de", sent.getString("code"))
        assertEquals(0, sent.getIntValue("regtype"))
        assertEquals("应用宝", sent.getString("appfrom"))
        assertTrue(sent.getString("deviceid").startsWith("id"))

        // Each of these three entry activity names handles a share answer the same way.
        for (c in listOf("com.ixlano.www.wxapi.WXEntryActivity", "cn.rennotra.wujin.wxapi.WXEntryActivity", "cn.rennotra.xxj.wxapi.WXEntryActivity")) {
            val shared = SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK }
            assertTrue(startNamed(weChatAnswer(c, shared)).isFinishing)
            // A successful share answer is passed on as a "weixinshare" broadcast.
            assertEquals("weixinshare", shadowOf(app).broadcastIntents.last().action)
        }
    }

    @Test
    fun aCancelledSignInStoresAndSendsNothing() {
        started()
        val cancelled = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; code = "c0de" }
        startNamed(weChatAnswer("com.ixlano.www.wxapi.WXEntryActivity", cancelled))
        // With a cancel code the code from the answer is not stored.
        assertEquals("", app.getSharedPreferences("WX_SP", Context.MODE_PRIVATE).getString("code", ""))
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "authlogin" })
    }

    @Test
    fun fileSharesGoThroughTheChooserAndTheirFilesAreRemovedAfterwards() {
        val main = started()
        val pdf = File(app.filesDir, "tmp.pdf").apply { writeText("%PDF") }
        main.shareFile(pdf, "application/pdf")
        val chooser = shadowOf(main).nextStartedActivityForResult
        // 9100 is the request code the chooser is started with, which the result below has to
        // match.
        assertEquals(9100, chooser.requestCode)
        val send = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        // The file is offered through the app's FileProvider authority with the files folder
        // mapped to "files".
        assertEquals("content://com.ixlano.www.provider/files/tmp.pdf", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        // Returning the chooser's result must not delete the PDF, as the next check shows.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        // the app it went to may still read it: it goes when the screen does
        assertTrue(pdf.exists())

        // A 4x4 JPEG, base64 without line breaks, as a page delivers a downloaded file.
        val jpeg = android.util.Base64.encodeToString(java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), android.util.Base64.NO_WRAP)
        val bridge = bridge(main)
        // sendfile announces two files; each filedowned delivers one, and the second makes the
        // chooser start with both.
        bridge.sendfile("""{"files":["blob:1","blob:2"]}""")
        bridge.filedowned(jpeg)
        bridge.filedowned(jpeg)
        // Copied before the result comes back, so the checks after it still hold the files the
        // activity wrote.
        val images = main.images2Share.toList()
        val many = shadowOf(main).nextStartedActivityForResult
        assertEquals(2, many.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
        shadowOf(main).receiveResult(many.intent, Activity.RESULT_OK, null)
        // Unlike the PDF, page images are deleted as soon as the chooser returns.
        assertTrue(images.size == 2 && images.none { it.exists() })

        home.pause().stop().destroy()
        // Destroying the activity removes the PDF kept for the receiving app.
        assertFalse(pdf.exists())
        main.shareFile(pdf, "application/pdf")
        // Sharing a file that no longer exists only toasts.
        assertEquals("分享文件不存在", ShadowToast.getTextOfLatestToast())
    }
}
