/*
 * Drives PDFViewActivity under Robolectric against the shared test server. Each test writes a
 * small three-page PDF with an outline, stores version and user info, starts the activity with a
 * PDFInfor extra, and waits until the page label reads 1 / 3. From there the tests click the
 * outline dialog, the page picker, the marks pop-up and the share menu items, and hand results
 * back through shadowOf(viewer).receiveResult. They then check the label and what the server
 * received in its marks map, request list and logs. Background work is awaited by polling, except
 * one fixed pause that shows no further retry arrives.
 */
package com.ixlano.www

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.jsbridge.DiskCache
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.activity.FeedbackActivity
import com.ixlano.www.activity.PDFViewActivity
import com.ixlano.www.activity.PageSelectActivity
import com.ixlano.www.activity.SignSelectActivity
import com.ixlano.www.modal.PDFBookSign
import com.ixlano.www.modal.PDFInfor
import com.ixlano.www.utils.BoxUtil
import com.tencent.tauth.Tencent
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PdfViewActivityTest {
    /**
     * TestServer.server is one instance held by an object, so its marks, requests and logs can
     * carry entries from other tests; saves below are filtered by path and dataid for that reason.
     */
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()

    /** A three-page PDF whose outline is 第一章 (page 1) and 第二章 (page 3) with 2.1 (page 3) under it. */
    private fun pdf(): File = File(app.filesDir, "doc.pdf").also { file ->
        PDDocument().use { doc ->
            repeat(3) { doc.addPage(PDPage()) }
            val outline = PDDocumentOutline().also { doc.documentCatalog.documentOutline = it }
            // Takes a zero-based page index, so item("第二章", 2) points at the third page, which the
            // label later shows as 3 / 3.
            fun item(title: String, page: Int) = PDOutlineItem().apply {
                this.title = title; destination = PDPageFitDestination().apply { this.page = doc.getPage(page) } }
            outline.addLast(item("第一章", 0))
            // 2.1 is nested under 第二章, so the outline dialog lists three rows with 2.1 last.
            outline.addLast(item("第二章", 2).apply { addLast(item("2.1", 2)) })
            doc.save(file)
        }
    }

    /**
     * filepath is the local file that gets rendered, while filecachekey is the server URL that the
     * share test expects inside the share target.
     */
    private fun params(file: File, id: Int) = PDFInfor().apply {
        filepath = file.absolutePath; filename = "规范"; channel = "/pages/document/index"; dataid = id; userid = 1001
        // Together with userid 1001 and channel, dataid selects the server's mark entry; the
        // default dataid 12 gives the key 1001|/pages/document/index|12.
        filecachekey = server.baseUrl() + "files/doc.pdf"
    }

    /**
     * Order matters: the version and user entries are written before the activity is built, so its
     * setup sees user 1001 and token tk, which the save request later sends as tokenstr.
     */
    private fun open(file: File, dataid: Int = 12): PDFViewActivity {
        // the page stored the version info and the user (getuserinfo / inituser) before
        BoxUtil.saveCacheInfo(app, BoxUtil.BOX_CACHE_VERSION_KEY, JSONObject().fluentPut("vercode", "0.01"))
        BoxUtil.saveUserInfo(app, JSONObject().fluentPut("id", 1001).fluentPut("token", "tk"))
        // setup() runs the activity through create, start and resume; the PDF loads afterwards, so
        // the call waits for the first-page label before returning.
        val viewer = Robolectric.buildActivity(PDFViewActivity::class.java,
            Intent(app, PDFViewActivity::class.java).putExtra("params", params(file, dataid))).setup().get()
        waitFor("the PDF") { label(viewer) == "1 / 3" }
        return viewer
    }

    /**
     * Reads the current / total label, one-based on both sides, which every page assertion
     * compares against.
     */
    private fun label(viewer: Activity) = viewer.findViewById<TextView>(R.id.navigation_pageno).text.toString()

    @Test
    fun theScreenShowsThePdfWithItsOutlinePagesAndBars() {
        val viewer = open(pdf())
        assertEquals("规范", viewer.supportActionBar!!.title)
        // The channel lookup finishes in the background and is expected to set channeltp to 2 and
        // channelkey to 规范.
        waitFor("the channel lookup") { viewer._pdfInfor.channeltp == 2 && viewer._pdfInfor.channelkey == "规范" }

        viewer.findViewById<View>(R.id.navigation_openmenu).performClick()
        // The outline opens as a dialog; getLatestDialog returns it so its ListView can be
        // inspected.
        val outline = ShadowDialog.getLatestDialog()
        val rows = outline.findViewById<ListView>(R.id.bookmarks)
        assertTrue(outline.isShowing)
        assertEquals(listOf("第一章", "第二章", "2.1"), (0 until rows.adapter.count).map { (rows.adapter.getItem(it) as com.ixlano.www.modal.BookMarkItem).title })
        // Row 1 is 第二章, whose destination is the third page, so the click closes the dialog and
        // shows 3 / 3.
        shadowOf(rows).performItemClick(1)
        assertFalse(outline.isShowing)
        assertEquals("3 / 3", label(viewer))

        // the page number opens the page picker; its typed number comes back as pageno
        viewer.findViewById<View>(R.id.navigation_pageno).performClick()
        // The label click starts PageSelectActivity for a result; Robolectric does not launch it,
        // so the test builds it from the recorded intent.
        val pick = shadowOf(viewer).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PageSelectActivity::class.java, pick.intent).setup().get()
        // One list row per page of the three-page document.
        assertEquals(3, picker.findViewById<ListView>(R.id.listView).adapter.count)
        picker.findViewById<EditText>(R.id.editText).setText("2")
        picker.clickedJumppage(picker.findViewById(R.id.editText))
        // Feeds the picker's result code and intent back into the viewer, as the system would on
        // return, moving it to page 2.
        shadowOf(viewer).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("2 / 3", label(viewer))
        // a number past Int's range goes to the last page
        viewer.findViewById<View>(R.id.navigation_pageno).performClick()
        val pickLast = shadowOf(viewer).nextStartedActivityForResult
        val pickerLast = Robolectric.buildActivity(PageSelectActivity::class.java, pickLast.intent).setup().get()
        // 12345678901 exceeds Int.MAX_VALUE (2147483647), so it cannot be parsed as an Int; the
        // expected outcome is still 3 / 3.
        pickerLast.findViewById<EditText>(R.id.editText).setText("12345678901")
        pickerLast.clickedJumppage(pickerLast.findViewById(R.id.editText))
        shadowOf(viewer).receiveResult(pickLast.intent, shadowOf(pickerLast).resultCode, shadowOf(pickerLast).resultIntent)
        assertEquals("3 / 3", label(viewer))

        // The feedback button starts FeedbackActivity directly, and the PDFInfor it passes still
        // carries dataid 12.
        viewer.findViewById<View>(R.id.app_bar_feedback).performClick()
        val feedback = shadowOf(viewer).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, feedback.component!!.className)
        assertEquals(12, (feedback.getSerializableExtra("params") as PDFInfor).dataid)

        // One ACTION_UP at (10, 10) is reused for both taps; each onTap flips the action bar,
        // hiding it first and then showing it again.
        val tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0)
        viewer.onTap(tap)
        assertFalse(viewer.supportActionBar!!.isShowing)
        viewer.onTap(tap)
        assertTrue(viewer.supportActionBar!!.isShowing)
    }

    /**
     * Key built from the test data: userid 1001, the channel from params and dataid 12, joined by
     * |.
     */
    private fun savedMarks() = server.marks["1001|/pages/document/index|12"]

    @Test
    fun marksComeFromTheServerAndAreListedAddedAndEdited() {
        // Seeds one page-3 mark with a remark before the viewer opens, so the listed marks must
        // come from the server.
        server.marks["1001|/pages/document/index|12"] = JSON.parseArray("[{\"p\":3,\"memo\":\"旧\"}]")
        val viewer = open(pdf())
        val menuButton = viewer.findViewById<View>(R.id.menu_bookmark)
        menuButton.performClick()
        // The bookmark menu is a PopupWindow; latestPopupWindow gives its content view so the list
        // entry can be clicked.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_mark_list).performClick()
        val list = shadowOf(viewer).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(3 to "旧"), (list.intent.getSerializableExtra("marks") as List<PDFBookSign>).map { it.pageNo to it.signRemark })
        // a row of the mark list returns its page and the marks
        val signs = Robolectric.buildActivity(SignSelectActivity::class.java, list.intent).setup().get()
        // Row 0 is the single page-3 mark; its result moves the viewer to 3 / 3.
        shadowOf(signs.findViewById<ListView>(R.id.sign_select_rv)).performItemClick(0)
        shadowOf(viewer).receiveResult(list.intent, shadowOf(signs).resultCode, shadowOf(signs).resultIntent)
        assertEquals("3 / 3", label(viewer))

        // the editor edits the remark of page 3: the edited remark is saved
        menuButton.performClick()
        // With the viewer on page 3, the append entry opens an editor filled with that page's
        // existing remark; after this click the latest pop-up is the editor, not the menu.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_append_sign).performClick()
        val editor = shadowOf(app).latestPopupWindow.contentView
        assertEquals("旧", editor.findViewById<EditText>(R.id.remark_of_mark_sign).text.toString())
        editor.findViewById<EditText>(R.id.remark_of_mark_sign).setText("新")
        editor.findViewById<View>(R.id.btn_ok_addsign).performClick()
        // The server keeps the list as JSON, so comparing its string form checks the page and the
        // new remark together.
        waitFor("the saved remark") { savedMarks().toString() == "[{\"p\":3,\"memo\":\"新\"}]" }
        // The save request's tokenstr header must carry the token that open() stored.
        assertEquals("tk", server.requests.last { it.path.endsWith("pdfmark/save") }.headers["tokenstr"])

        // and adds a mark on page 1
        viewer.onPageChanged(0, 3)
        menuButton.performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_append_sign).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.btn_ok_addsign).performClick()
        // Saving without typed text yields a mark with no memo field, and the saved list is
        // ordered by page: 1 before 3.
        waitFor("the added mark") { savedMarks().toString() == "[{\"p\":1},{\"p\":3,\"memo\":\"新\"}]" }
    }

    @Test
    fun withoutTheServerTheMarksOfTheLocalCacheStayAndNoJobCrashes() {
        val file = pdf()
        // The local cache entry is keyed by BookMarks_PDF plus the PDF's absolute path; writing
        // [2] seeds one local mark on page 2.
        val cacheFile = DiskCache.getInstance(app).getFileIndex().fileFor("BookMarks_PDF" + file.absolutePath)
        cacheFile.writeText("[2]")
        val homeServer = System.getProperty("ixlano.server")
        System.setProperty("ixlano.server", "http://127.0.0.1:1/")
        try {
            val viewer = open(file)
            // the share icon can't be fetched: the WeChat share says so
            shadowOf(viewer).clickMenuItem(R.id.action_weixin)
            waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "分享图标获取失败，请重试" }
            // Shutting down the executor and awaiting it lets every queued background job finish,
            // so the cache-file check below does not race them.
            viewer.executor.shutdown()
            assertTrue(viewer.executor.awaitTermination(20, TimeUnit.SECONDS))
            // The local entry is deleted once read, yet its page-2 mark still reaches the mark
            // list below.
            assertFalse(cacheFile.exists())
            viewer.findViewById<View>(R.id.menu_bookmark).performClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_mark_list).performClick()
            @Suppress("UNCHECKED_CAST")
            val marks = shadowOf(viewer).nextStartedActivityForResult.intent.getSerializableExtra("marks") as List<PDFBookSign>
            assertEquals(listOf(2), marks.map { it.pageNo })
            // the failed channel lookup and share crashed nothing
            assertEquals(null, app.getSharedPreferences("crash", Context.MODE_PRIVATE).getString("CRASH_FILE_NAME", null))
        } finally {
            System.setProperty("ixlano.server", homeServer)
        }
    }

    @Test
    fun aRemarkIsSavedAsJsonAndAFailedSaveIsRetriedThreeTimes() {
        // dataid 13 keeps this test's saves apart from those of other tests on the shared server.
        val viewer = open(pdf(), dataid = 13)
        fun saves() = server.requests.filter { it.path.endsWith("pdfmark/save") && it.fields.getString("dataid") == "13" }
        fun addRemark(text: String) {
            viewer.findViewById<View>(R.id.menu_bookmark).performClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_append_sign).performClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<EditText>(R.id.remark_of_mark_sign).setText(text)
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.btn_ok_addsign).performClick()
        }
        addRemark("注意: 第1, 2款 {附}")
        waitFor("the save") { saves().isNotEmpty() }
        // The content field carries the marks JSON in Base64, and the MIME decoder also accepts
        // line breaks in it; the remark with its colon, commas and braces must come back
        // unchanged.
        val content = String(java.util.Base64.getMimeDecoder().decode(saves().last().fields.getString("content")))
        assertEquals("注意: 第1, 2款 {附}", JSON.parseArray(content).getJSONObject(0).getString("memo"))

        // a save the server can't take is sent once and retried three times
        server.marksDown = true
        try {
            addRemark("注意")
            // 1 earlier save plus 4 new ones: the first send and three retries.
            waitFor("the retries") { saves().size >= 1 + 4 }
            // The pause gives any further retry time to arrive, so the exact count afterwards
            // shows there is none.
            Thread.sleep(1000)
            assertEquals(1 + 4, saves().size)
        } finally {
            server.marksDown = false
        }
    }

    @Test
    fun sharesGoToQqAndWeChatAndAreLogged() {
        // Installing a package named com.tencent.mobileqq lets the QQ share find the app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        // Reads, through reflection, the signature string that the SDK class holds, so the
        // installed com.tencent.mm package carries a matching signature.
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig)) })
        val viewer = open(pdf())
        waitFor("the channel lookup") { viewer._pdfInfor.channelkey == "规范" }

        shadowOf(viewer).clickMenuItem(R.id.action_settings)
        // targetUrl is the bridge page on the server with sender 1001, from=wx and an encoded
        // target made of the channel path, ?furl= and the file's cache key.
        assertEquals(server.baseUrl() + "ixlano_bridge.html?sender=1001&from=wx&target=" +
            java.net.URLEncoder.encode("/pages/document/index?furl=" + server.baseUrl() + "files/doc.pdf", "UTF-8"),
            Tencent.getLastShareParams().getString("targetUrl"))
        assertEquals(app.getString(R.string.app_name), Tencent.getLastShareParams().getString("appName"))
        // Each share is logged to the server; the menu name starts with the share kind and ends
        // with 规范-规范.
        waitFor("the QQ log") { server.boxLogs.any { it.getString("menuname") == "QQ好友分享:规范-规范" } }

        shadowOf(viewer).clickMenuItem(R.id.action_weixin)
        waitFor("the WeChat log") { server.boxLogs.any { it.getString("menuname") == "微信好友分享:规范-规范" } }
        // The WeChat share is expected to start an activity in the com.tencent.mm package.
        val toWeChat = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
    }
}
