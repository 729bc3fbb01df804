/*
 * Drives the PDF viewer plug-in through PluginHost, with a plain Activity as the calling page.
 * host.call("show", …) makes the plug-in start PDFViewActivity from that page, and the test builds
 * the screen from the intent it started. Every test goes through viewer(), then covers one
 * feature: the outline dialog, bookmarks kept in AppCache, the feedback form, QQ and WeChat
 * sharing, and a tap that hides or shows the bars. controller holds the lifecycle of the latest
 * screen, so a test can destroy it and then read what it saved.
 */
package com.zalteno.ixlano.pdfviewer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.github.barteksc.pdfviewer.PDFView
import com.ixlano.www.TestServer
import com.ixlano.www.utils.AppCache
import com.ixlano.www.utils.WxManagerUtils
import com.taobao.weex.bridge.JSCallback
import com.tencent.tauth.Tencent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.ixlano.www.waitFor
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.run.PluginHost
import java.io.File
import java.net.URLEncoder
import java.time.Duration

/** The plug-in under the host stand-in: a page calls show(...) and the plug-in's PDF screen does its work. */
@RunWith(RobolectricTestRunner::class)
class PdfViewerPluginTest {
    private val server = TestServer.server
    /**
     * A getter, not a stored value, so each read gets the application of the test that is running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var page: Activity
    private lateinit var host: PluginHost
    /**
     * Set anew by each viewer() call, so after a second call it drives the second screen.
     */
    private lateinit var controller: ActivityController<PDFViewActivity>

    @Before
    fun hostPage() {
        page = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = PluginHost(page)
        // the WeChat API is kept once per process; each test has its own application
        WxManagerUtils::class.java.getDeclaredField("iwxapi").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Lazy on the test instance. JUnit makes a new instance for each test method, so the sample is
     * written once per test into that test's filesDir.
     */
    private val pdf by lazy { PluginHost.samplePdf(File(app.filesDir, "sample.pdf")) }

    /** The page calls show(...) on page 2 of the sample; the screen is loaded and has its settings. */
    private fun viewer(pageno: Int = 2): PDFViewActivity {
        // dataid 7 and userid 9 come back later: as dataid and publisher in the feedback, and as
        // sender=9 in the share links. fileurl becomes the furl part of the shared target.
        host.call("show", JSONObject().fluentPut("filename", "示例文档").fluentPut("filepath", pdf.path).fluentPut("fileurl", "files/sample.pdf")
            .fluentPut("pageno", pageno).fluentPut("ch", "/pages/document/index").fluentPut("dataid", 7).fluentPut("userid", 9), JSCallback { })
        // nextStartedActivity takes the intent the plug-in started on the page, so a later read on
        // the page gives null unless something new was started.
        controller = Robolectric.buildActivity(PDFViewActivity::class.java, shadowOf(page).nextStartedActivity).setup()
        val viewer = controller.get()
        // Waits for both the rendered page indicator and an appchannel request to the server,
        // since the share and feedback tests rely on the settings.
        waitFor("the document and settings") { viewer.pageText().isNotEmpty() && server.requests.count { it.path.endsWith("appchannel") } > 0 }
        shadowOf(Looper.getMainLooper()).idle() // the share texts, asked for before, have come
        return viewer
    }

    private fun Activity.pageText() = findViewById<TextView>(R.id.navigation_pageno).text.toString()
    private fun Activity.pdfView() = findViewById<PDFView>(R.id.pdfView)
    /**
     * The drawable resource the bookmark button was last given, which tells whether the page is
     * marked.
     */
    private fun Activity.markIcon() = shadowOf(findViewById<ImageButton>(R.id.menu_bookmark).drawable).createdFromResId

    @Test
    fun showOpensTheViewerWithTheTitlePageAndChannel() {
        val viewer = viewer(pageno = 2)
        assertEquals("示例文档", viewer.supportActionBar!!.title)
        // The indicator is one-based ("2 / 5" for a five-page sample), while PDFView's currentPage
        // is zero-based, so page 2 is index 1.
        assertEquals("2 / 5", viewer.pageText())
        assertEquals(1, viewer.pdfView().currentPage)
        assertEquals("/pages/document/index", viewer.intent.getStringExtra("channel"))
        host.call("dismiss")

        // a page whose context is no Activity opens nothing
        val module = com.taobao.weex.WXSDKEngine.newModule("IxlaNo-PdfViewer", com.taobao.weex.WXSDKInstance(app)) as PdfViewerModule
        module.show(JSONObject().fluentPut("filepath", pdf.path), JSCallback { })
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun theOutlineListsTheEntriesAndARowJumps() {
        val viewer = viewer()
        viewer.findViewById<View>(R.id.navigation_openmenu).performClick()
        val outline = ShadowDialog.getLatestDialog()
        assertTrue(outline.isShowing)
        val list = outline.findViewById<ListView>(R.id.bookmarks)
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it) as BookMarkItem }
        assertEquals(listOf("第一章" to 1, "1.1" to 2, "第二章" to 4), items.map { it.title to it.pageno })
        // "1.1" lies under 第一章, so its row is indented more.
        assertTrue(items[1].lefpadding > items[0].lefpadding)
        assertEquals(items[1], (list.adapter as BookmarkAdapter).selected) // the entry page 2 lies in
        // Position 2 is 第二章 on page 4. The click closes the dialog and jumps there: the indicator
        // reads "4 / 5" and currentPage is 3.
        list.performItemClick(null, 2, 2)
        assertFalse(outline.isShowing)
        waitFor("page 4") { viewer.pageText() == "4 / 5" }
        assertEquals(3, viewer.pdfView().currentPage)
    }

    @Test
    fun bookmarksAreAddedRemovedAndKeptInTheCache() {
        var viewer = viewer()
        val mark = viewer.findViewById<View>(R.id.menu_bookmark)
        mark.performClick()
        assertEquals("书签已添加", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.bookmark_added, viewer.markIcon())
        mark.performClick()
        assertEquals("书签已取消", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.bookmark_add, viewer.markIcon())
        // Add, remove, add: the page ends up marked, and the toasts and icons above are checked at
        // each step.
        mark.performClick()
        // The screen is destroyed before the cache is read; the test expects the marks to be
        // stored by then.
        controller.pause().stop().destroy()
        val key = "BookMarks_PDF" + pdf.path
        // The stored marks are one-based page numbers, so the mark on page 2 is saved as 2.
        assertEquals("[2]", AppCache.get(app).getAsJSONArray(key)!!.toJSONString())

        // the next screen on that file shows the mark, on page 2 and in the outline, where a tap removes it
        viewer = viewer()
        assertEquals(R.drawable.bookmark_added, viewer.markIcon())
        viewer.findViewById<View>(R.id.navigation_openmenu).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.bookmarks)
        // Row 1 is the 1.1 entry, which starts on page 2, the marked page.
        val sign = list.adapter.getView(1, null, list).findViewById<ImageView>(R.id.sign_bookmark)
        assertEquals(R.drawable.bookmark_sign, shadowOf(sign.drawable).createdFromResId)
        sign.performClick()
        // A fresh view for the same row shows no sign once the tap has removed the mark.
        assertNull(list.adapter.getView(1, null, list).findViewById<ImageView>(R.id.sign_bookmark).drawable)
        controller.pause().stop().destroy()
        // After the mark is removed, the key still holds an empty list rather than being dropped.
        assertEquals("[]", AppCache.get(app).getAsJSONArray(key)!!.toJSONString())
    }

    @Test
    fun theFeedbackFormPostsToTheServer() {
        val viewer = viewer()
        viewer.findViewById<View>(R.id.app_bar_feedback).performClick()
        val form: Dialog = ShadowDialog.getLatestDialog()
        val types = form.findViewById<LinearLayout>(R.id.types_container)
        // The three type buttons come from the feedbacktypes request, so they appear only after
        // its answer.
        waitFor("the feedback types") { types.childCount == 3 }
        assertEquals("typeid=2", server.requests.last { it.path.endsWith("feedbacktypes") }.body)
        types.getChildAt(1).performClick()
        val text = form.findViewById<EditText>(R.id.editText_feedback)
        // Tapping a type copies that button's text into the text field, which the next line then
        // replaces.
        assertEquals((types.getChildAt(1) as Button).text.toString(), text.text.toString())
        text.setText("第2页, 图不清楚") // a comma, as any text may hold
        val before = server.feedbacks.size
        form.findViewById<View>(R.id.btn_submit).performClick()
        waitFor("the feedback") { server.feedbacks.size > before && !form.isShowing }
        val sent = server.feedbacks.last()
        // typeid matches the type that was tapped; dataid 7 and publisher 9 are the values passed
        // to show; the comma inside the content reaches the server intact.
        assertEquals(listOf("2", "第2页, 图不清楚", "7", "9", "pdf文件", "规范"),
            listOf("typeid", "content", "dataid", "publisher", "title", "channel").map { sent.getString(it) })
    }

    @Test
    fun qqShareSendsTheLinkToTheFile() {
        // Clears what an earlier test recorded, so getLastShareParams below reflects only this
        // click.
        Tencent.reset()
        val viewer = viewer()
        shadowOf(viewer).clickMenuItem(R.id.action_settings)
        assertEquals("您还没有安装QQ。", ShadowToast.getTextOfLatestToast())
        // With the QQ package present, the same menu item now shares instead of showing the toast.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        shadowOf(viewer).clickMenuItem(R.id.action_settings)
        val shared = Tencent.getLastShareParams()!!
        // The link is the server base, sender=userid, and a target made of the channel plus ?furl=
        // and the fileurl, URL-encoded. For example, /pages/document/index?furl=files/sample.pdf
        // is encoded into the target.
        assertEquals(server.baseUrl() + "ixlano_bridge.html?sender=9&from=wx&target=" + URLEncoder.encode("/pages/document/index?furl=files/sample.pdf", "UTF-8"),
            shared.getString("targetUrl"))
        assertEquals(server.baseUrl() + "img/logo.png", shared.getString("imageUrl"))
        // The summary is the server's "share" setting, fetched while viewer() waited.
        assertEquals(server.settings["share"], shared.getString("summary"))
        shadowOf(Looper.getMainLooper()).idle() // QQ's answer reaches the listener
    }

    @Test
    fun weChatShareSendsTheLinkWithTheLogo() {
        val viewer = viewer()
        shadowOf(viewer).clickMenuItem(R.id.action_weixin)
        assertEquals("您还没有安装微信。", ShadowToast.getTextOfLatestToast())
        // the WeChat app is installed, with its signature
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(signature)) })
        shadowOf(viewer).clickMenuItem(R.id.action_weixin_circle)
        // The logo is downloaded from the server before the request goes out; its bytes end up as
        // the thumbnail checked below.
        waitFor("the logo") { server.requests.any { it.path.endsWith("img/logo.png") } }
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitFor("WeChat") { shadowOf(viewer).peekNextStartedActivity() != null }
        val sent = shadowOf(viewer).nextStartedActivity
        assertEquals("com.tencent.mm", sent.component!!.packageName)
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1)) // the timeline
        assertEquals(server.baseUrl() + "ixlano_bridge.html?sender=9&from=wx&target=" + URLEncoder.encode("/pages/document/index?furl=files/sample.pdf", "UTF-8"),
            sent.getStringExtra("_wxwebpageobject_webpageUrl"))
        assertEquals(listOf("文档分享", server.settings["share"]), listOf(sent.getStringExtra("_wxobject_title"), sent.getStringExtra("_wxobject_description")))
        assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata")!!.isNotEmpty())
    }

    @Test
    fun aTapTogglesTheBars() {
        val viewer = viewer()
        val bar = viewer.findViewById<View>(R.id.navtool_view)
        // A down and an up at one point, 10 ms apart, make a single tap. Idling the looper for one
        // second then runs work posted with delays up to that long before the checks.
        fun tap() {
            val v = viewer.pdfView()
            val t = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50f, 50f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        tap()
        assertFalse(viewer.supportActionBar!!.isShowing)
        // When hidden, the bottom bar is moved down by its own height; when shown, it sits back at
        // 0.
        assertEquals(bar.height.toFloat(), bar.translationY)
        tap()
        assertTrue(viewer.supportActionBar!!.isShowing)
        assertEquals(0f, bar.translationY)
    }
}
