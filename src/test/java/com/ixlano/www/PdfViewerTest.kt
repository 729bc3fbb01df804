/*
 * Exercises the PDF viewer fragment hosted by MainActivity under Robolectric, from a start with
 * the agreement flag already set through to each viewer feature. Documents arrive in one of two
 * ways: through openPdf with a local file, or through the page's JavaScript interface showpdf,
 * followed by a download that the test runs by starting FileDownloader's service itself. The
 * helpers poll with waitFor, which advances the main looper alongside real time, and find views,
 * pop-up entries and the share chooser intent. Assertions check the page label, fragment
 * visibility, the JavaScript the app evaluates in the home page and what the shared test server
 * stored. The page's answers are injected through the last evaluated callback.
 */
package com.ixlano.www

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import app.doc.model.PdfInfo
import app.jsbridge.BoxUtil
import app.jsbridge.DiskCache
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.activity.PopFrameActivity
import com.ixlano.www.activity.SignSelectActivity
import com.ixlano.www.fragment.BoxPdfViewer
import com.ixlano.www.utils.AndroidInterfaceForJS
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.services.FileDownloadService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration

/** The PDF viewer in the main window (issue 4), each job from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    private val server = TestServer.server
    /**
     * A getter, so each access asks Robolectric for the application again rather than keeping one
     * instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Polls every 20 ms for up to 20 s; a timeout fails with the given description.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // the clock moves on with real time, so delayed posts (FileDownloader's, animations) run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Sleeping real time as well lets background threads progress between looper steps.
            Thread.sleep(20)
        }
    }

    /** A PDF of six A4 pages with an outline: 第一章 (p1) > 1.1 (p2), 第二章 (p4), 第三章 (p6); [noise] makes it about 200 KB. */
    private fun makePdf(file: File, noise: Boolean = false): File {
        // Creates the folder first, since files are also written under target/stub-data/files,
        // which may not exist yet.
        file.parentFile!!.mkdirs()
        PDDocument().use { doc ->
            for (i in 1..6) {
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 24f); it.newLineAtOffset(72f, 700f); it.showText("Page $i"); it.endText()
                    // Random(1) fixes the seed, so the noise image and thus the file size are the
                    // same on every run.
                    if (noise && i == 1) it.drawImage(LosslessFactory.createFromImage(doc, BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
                        .apply { val r = java.util.Random(1); for (x in 0 until 256) for (y in 0 until 256) setRGB(x, y, r.nextInt()) }), 72f, 300f)
                }
            }
            // Takes one-based page numbers and converts them with page - 1.
            fun item(title: String, page: Int) = PDOutlineItem().apply {
                this.title = title
                destination = PDPageFitDestination().apply { this.page = doc.getPage(page - 1) }
            }
            val outline = PDDocumentOutline()
            // 1.1 is a child of 第一章; the outline row order and the current-bookmark checks rely on
            // this nesting.
            outline.addLast(item("第一章", 1).apply { addLast(item("1.1", 2)) })
            outline.addLast(item("第二章", 4))
            outline.addLast(item("第三章", 6))
            doc.documentCatalog.documentOutline = outline
            doc.save(file)
        }
        return file
    }

    /**
     * The preferences file from which the assertions read the channel map and WAP_URL.
     */
    private fun prefs() = app.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)

    /** MainActivity after the agreement was given once, with its home page loaded. */
    private fun started(): MainActivity {
        // The flag goes into the cache before MainActivity is built, so its start already sees it.
        BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home page counts as loaded once the channel map is stored and the mask image is
        // gone; both happen asynchronously.
        waitFor("the home page") { prefs().getString("APP_CHANEL_MAP", null) != null && main.maskImage.visibility == View.GONE }
        return main
    }

    /** What the page hands showpdf: a document of the 规范 channel. */
    private fun doc(configure: PdfInfo.() -> Unit = {}) = PdfInfo().apply {
        filename = "规范.pdf"; channel = "/pages/document/index"; dataid = 7; menuurl = "pages/document/index"; configure()
    }

    /** Opens a local PDF the way a finished download does, and waits until the viewer shows it. */
    private fun opened(main: MainActivity, configure: PdfInfo.() -> Unit = {}): BoxPdfViewer {
        // The same fragment instance is reused across openings, so readiness is detected by its
        // root view being replaced.
        val viewer = main.pdfViewerFragment
        val before = viewer.rootView
        main.openPdf(doc { filepath = makePdf(File(app.filesDir, "doc.pdf")).absolutePath; configure() })
        waitFor("the viewer") { viewer.isAdded && viewer.rootView !== before &&
            viewer.rootView!!.findViewById<TextView>(R.id.pageno).text.toString() == "${viewer.getPdfInfor().pageIndex + 1} / 6" }
        return viewer
    }

    /** The page's showpdf for a document of the 规范 channel at the stand-in's files/doc.pdf; [page] adds or replaces members. */
    private fun showpdf(main: MainActivity, vararg page: Pair<String, Any>) = assertEquals("", (web(main).getJavascriptInterface("android") as AndroidInterfaceForJS)
        .showpdf(JSONObject(mapOf("baseapp" to server.baseUrl(), "fileurl" to server.baseUrl() + "files/doc.pdf", "dataid" to 7,
            "channel" to "/pages/document/index", "filename" to "规范.pdf") + page).toJSONString()))

    /** showpdf as above, then the download of the stand-in's six-page PDF, until the viewer shows it. */
    private fun shown(main: MainActivity, vararg page: Pair<String, Any>): BoxPdfViewer {
        // Written where the server's files/ path reads from, so the download fetches exactly this
        // six-page PDF.
        makePdf(File("target/stub-data/files/doc.pdf"))
        showpdf(main, *page)
        runDownloadService()
        val viewer = main.pdfViewerFragment
        // Waits for the downloaded file to show at 1 / 6.
        waitFor("the viewer") { viewer.isAdded && viewer.pageNumberView?.text?.toString() == "1 / 6" }
        return viewer
    }

    private fun pageLabel(viewer: BoxPdfViewer) = viewer.pageNumberView!!.text.toString()

    /**
     * All evaluated JavaScript and the android interface are read from the shadow of the home
     * fragment's WebView.
     */
    private fun web(main: MainActivity) = shadowOf(main.homeFragment.agentWeb.webCreator.webView)

    /** Waits until the app's last call into the home page is [js]. */
    private fun pageCalled(main: MainActivity, js: String) = waitFor(js) { web(main).lastEvaluatedJavascript == js }

    /** Opens the viewer's "more" pop-up and gives its entry [id]. */
    private fun popupItem(viewer: BoxPdfViewer, id: Int): View {
        // Clicking bar_share opens the pop-up, so its entries can only be looked up after this
        // click.
        viewer.rootView!!.findViewById<View>(R.id.bar_share).performClick()
        assertTrue(viewer.popupWindow!!.isShowing)
        return viewer.popupWindow!!.contentView.findViewById(id)
    }

    /** The file the share chooser was started with (request 9100). */
    private fun chooserStream(main: MainActivity): Pair<Intent, Uri> {
        // Consumes the next started activity for result, so each call checks a new share; the
        // nested EXTRA_INTENT holds the stream URI.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        assertEquals(9100, started.requestCode)
        return started.intent to started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    }

    /**
     * Depth-first search from v, visiting children in index order; returns the first view of the
     * type that passes test, or null if none does.
     */
    private fun <T : View> find(v: View, type: Class<T>, test: (T) -> Boolean = { true }): T? =
        if (type.isInstance(v) && test(type.cast(v)!!)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type, test) } }

    /**
     * Finds a button by its exact text anywhere in the window; the !! throws NullPointerException
     * if none matches.
     */
    private fun button(activity: Activity, text: String) = find(activity.window.decorView, Button::class.java) { it.text == text }!!

    /** Android runs FileDownloader's service when the app starts it (on a disk with room); here the test does. */
    private fun runDownloadService() {
        // Reports free blocks for the external cache dir, where downloads go.
        ShadowStatFs.registerStats(app.externalCacheDir!!, 1000, 1000, 1000)
        waitFor("the download service to be started") { shadowOf(app).peekNextStartedService() != null }
        // Hands the next started service intent to a service built by Robolectric; create and
        // startCommand then run it.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Before
    fun forgetOtherTestsFileRoots() {
        // FileProvider keeps the folders it resolved in a static map, which outlives each test's app folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopDownloadService() = FileDownloader.getImpl().unBindService()

    @Test
    fun downloadPdfFetchesIntoTheCacheShowsProgressAndOpens() {
        makePdf(File("target/stub-data/files/dl.pdf"), noise = true)
        val main = started()
        val url = server.baseUrl() + "files/dl.pdf"
        showpdf(main, "fileurl" to url)
        runDownloadService()
        // The dialog must appear while the download runs and be hidden once the viewer shows the
        // file.
        waitFor("the progress dialog") { main.progressDialog?.dialog?.isShowing == true }
        val progress = main.progressDialog!!
        assertEquals(progress.dialog.findViewById<TextView>(R.id.textView_status), progress.messageText)
        waitFor("the viewer") { main.pdfViewerFragment.isAdded && main.pdfViewerFragment.pageNumberView?.text?.toString() == "1 / 6" }
        assertFalse(progress.dialog.isShowing)
        val size = File("target/stub-data/files/dl.pdf").length()
        // downloadProgress.totalsize must equal the served file's byte length.
        assertEquals(size, main.downloadProgress.totalsize)
        assertEquals("正在下载，请稍后...", progress.messageText!!.text.toString())
        // JIANZHUBOX_FILES maps the URL to the downloaded path, which must lie under the external
        // cache dir and have the full size; the file index records the URL too.
        val path = BoxUtil.getCacheEntry(app, "JIANZHUBOX_FILES").getString(url)
        assertTrue(path.startsWith(app.externalCacheDir!!.absolutePath) && File(path).length() == size)
        assertTrue(BoxUtil.getFileIndex(app).contains(url))
        // the page gave no menuurl, mid or sendable: no collect button, no original-file entry
        assertEquals(View.GONE, main.pdfViewerFragment.strikeView!!.visibility)
        assertEquals(View.GONE, popupItem(main.pdfViewerFragment, R.id.ln_strike).visibility)
    }

    @Test
    fun aFailedDownloadToastsAndClosesTheDialog() {
        val main = started()
        val url = server.baseUrl() + "files/missing.pdf"
        // Calls showpdfactivity directly with a URL the server does not have, as both fileurl and
        // filecachekey.
        main.showpdfactivity(doc { fileurl = url; filecachekey = url })
        runDownloadService()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "PDF获取失败，请重试" }
        // After a failure progressDialog is cleared to null, not just hidden.
        waitFor("the dialog to close") { main.progressDialog == null }
    }

    @Test
    fun openPdfShowsTheViewerTapPageChangeLockAndBack() {
        val main = started()
        val viewer = opened(main)
        // While the viewer is open, the PDF container is visible and the home fragment is hidden.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pdfFragment).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.homeFragment).visibility)
        assertEquals("规范.pdf", viewer.remark)
        assertEquals("1 / 6", pageLabel(viewer))

        val pdfView = viewer.mPdfView!!
        // A DOWN and then an UP 50 ms later at the same point make a tap on the PDF view.
        val t = SystemClock.uptimeMillis()
        pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 300f, 0))
        // Slid out means each bar moved by its own height: the top bar up (negative), the bottom
        // bar down (positive).
        waitFor("the bars to slide out") { viewer.topBar!!.translationY == -viewer.topBar!!.height.toFloat() && viewer.bottomBar!!.translationY == viewer.bottomBar!!.height.toFloat() }

        // jumpTo takes a zero-based index: 3 shows 4 / 6, where 第二章 starts, so that becomes the
        // current bookmark.
        pdfView.jumpTo(3)
        assertEquals("4 / 6", pageLabel(viewer))
        assertEquals("第二章", viewer.bookmark.title)
        // page 3 lies in 1.1 (page 2), before 第二章
        pdfView.jumpTo(2)
        assertEquals("1.1", viewer.bookmark.title)

        // The lock button closes the viewer and shows the home page again; the back key does the
        // same for a second opening.
        viewer.rootView!!.findViewById<View>(R.id.lock).performClick()
        waitFor("the viewer to close") { !viewer.isAdded }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.homeFragment).visibility)
        opened(main)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitFor("the viewer to close") { !viewer.isAdded }
    }

    @Test
    fun anOutlineRowJumpsToItsPage() {
        val main = started()
        val viewer = opened(main)
        // The fav button opens the outline in secondaryFragment and hides the PDF container.
        viewer.rootView!!.findViewById<View>(R.id.fav).performClick()
        val marks = main.secondaryFragment
        waitFor("the outline") { marks.isVisible }
        // Rows come in depth-first order, with 1.1 right after its parent 第一章.
        assertEquals(listOf("第一章", "1.1", "第二章", "第三章"), marks.marks.map { it.title })
        assertEquals(View.GONE, main.findViewById<View>(R.id.pdfFragment).visibility)
        // Row 2 is 第二章 on page 4; the click jumps there and removes the outline fragment.
        shadowOf(marks.listView!!).performItemClick(2)
        waitFor("page 4") { pageLabel(viewer) == "4 / 6" && !marks.isAdded }

        viewer.rootView!!.findViewById<View>(R.id.fav).performClick()
        waitFor("the outline") { main.secondaryFragment.isVisible }
        // btn_hide closes the outline without jumping and shows the viewer again.
        main.secondaryFragment.view!!.findViewById<View>(R.id.btn_hide).performClick()
        waitFor("the outline to close") { !main.secondaryFragment.isAdded && viewer.isVisible }
    }

    @Test
    fun pageJumpMarksTheCurrentPageAndARowJumps() {
        val main = started()
        // Opening at pageIndex 2 shows page 3, so the page list marks 3 as selected and fills the
        // field with it.
        val viewer = opened(main) { pageIndex = 2 }
        viewer.pageNumberView!!.performClick()
        val menu = main.menuFragment
        waitFor("the page list") { menu.isVisible }
        assertEquals("3", menu.pageAdapter!!.selectedPage)
        assertEquals("3", menu.view!!.findViewById<EditText>(R.id.pageno).text.toString())
        // Row index 4 is page 5.
        shadowOf(menu.pageListView!!).performItemClick(4)
        waitFor("page 5") { pageLabel(viewer) == "5 / 6" && !menu.isAdded }
    }

    @Test
    fun aTypedPageIsKeptWithinTheDocumentAndTextIsIgnored() {
        val main = started()
        val viewer = opened(main)
        // Each value goes through the page list's jump button; idle() then runs the posted work
        // before the checks.
        fun typed(text: String) {
            viewer.pageNumberView!!.performClick()
            waitFor("the page list") { main.menuFragment.isVisible }
            main.menuFragment.view!!.findViewById<EditText>(R.id.pageno).setText(text)
            main.menuFragment.view!!.findViewById<View>(R.id.btn_jumppage).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // 99 is past the six pages and is expected to land on the last page, while 0 lands on the
        // first.
        typed("99")
        waitFor("the last page") { pageLabel(viewer) == "6 / 6" }
        typed("0")
        waitFor("the first page") { pageLabel(viewer) == "1 / 6" }
        // 3a is not a number: the list stays open, and after cancel the page is still 1.
        typed("3a")
        assertTrue(main.menuFragment.isVisible)
        main.menuFragment.view!!.findViewById<View>(R.id.btn_cancel).performClick()
        waitFor("the list to close") { !main.menuFragment.isAdded && viewer.isVisible }
        assertEquals("1 / 6", pageLabel(viewer))
    }

    @Test
    fun remarksLoadAreEditedSavedAndARowJumps() {
        // A cached user 1001 makes the marks key start with 1001; without one the key starts with
        // 0, as the later tests show.
        BoxUtil.putCacheEntry(app, "JIANZHUBOX_USER", JSONObject().fluentPut("id", 1001).fluentPut("token", "tk1001"))
        val key = "1001|/pages/document/index|8"
        server.marks[key] = JSON.parseArray("[{\"p\":2,\"memo\":\"看第二页\"}]")
        val main = started()
        val viewer = opened(main) { dataid = 8 }
        // Marks arrive from the server in the background after the viewer opens.
        waitFor("the server's marks") { viewer.signMarks.map { it.pageNo to it.signRemark } == listOf(2 to "看第二页") }

        viewer.rootView!!.findViewById<View>(R.id.more).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The more button starts SignSelectActivity with request code 221; the test builds that
        // activity from the intent.
        assertEquals(221, started.requestCode)
        val sign = Robolectric.buildActivity(SignSelectActivity::class.java, started.intent).setup().get()
        val remark = sign.findViewById<EditText>(R.id.sign_remark)
        // Compares the server's JSON string, so page order and exact remarks both count.
        fun saved(expected: String) = waitFor("the server to hold $expected") { server.marks[key].toString() == expected }
        // add a remark to the current page (1)
        remark.setText("第一页备注")
        button(sign, "保存").performClick()
        // The new page-1 mark is stored before the page-2 one, ordered by page.
        saved("[{\"p\":1,\"memo\":\"第一页备注\"},{\"p\":2,\"memo\":\"看第二页\"}]")
        // edit page 2's remark
        val list = sign.findViewById<android.widget.ListView>(R.id.sign_select_rv)
        // Lets the ListView lay out its rows after the data change, so getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle()
        // Row 1 is page 2; its edit button loads that remark into the field.
        list.getChildAt(1).findViewById<View>(R.id.btn_begin_edit_of_sign).performClick()
        assertEquals("看第二页", remark.text.toString())
        remark.setText("第二页改了")
        button(sign, "保存").performClick()
        saved("[{\"p\":1,\"memo\":\"第一页备注\"},{\"p\":2,\"memo\":\"第二页改了\"}]")
        // delete page 1's remark
        list.getChildAt(0).findViewById<View>(R.id.btn_delete_sign).performClick()
        saved("[{\"p\":2,\"memo\":\"第二页改了\"}]")
        // the link to the document's page (1) keeps what was typed for page 2
        shadowOf(Looper.getMainLooper()).idle()
        // After the delete, row 0 is page 2.
        list.getChildAt(0).findViewById<View>(R.id.btn_begin_edit_of_sign).performClick()
        remark.setText("第二页又改了")
        // curis_page empties the field, and the save checked below shows the page-2 text was
        // stored first.
        sign.findViewById<View>(R.id.curis_page).performClick()
        assertEquals("", remark.text.toString())
        saved("[{\"p\":2,\"memo\":\"第二页又改了\"}]")
        // a row goes back to the viewer on its page, with the marks
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the row finishes the activity; feeding its result back with RESULT_OK moves the
        // viewer to page 2 and replaces its marks.
        shadowOf(list).performItemClick(0)
        assertTrue(sign.isFinishing)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(sign).resultIntent)
        waitFor("page 2") { pageLabel(viewer) == "2 / 6" }
        assertEquals(listOf(2 to "第二页又改了"), viewer.signMarks.map { it.pageNo to it.signRemark })
        // pageNumbers matches the pages of signMarks, here only 2.
        assertEquals(listOf(2), viewer.pageNumbers)
    }

    @Test
    fun aRemarkWithBracesAndCommasIsSavedWhole() {
        BoxUtil.putCacheEntry(app, "JIANZHUBOX_USER", JSONObject().fluentPut("id", 1001).fluentPut("token", "tk1001"))
        val main = started()
        opened(main) { dataid = 12 }
        main.pdfViewerFragment.rootView!!.findViewById<View>(R.id.more).performClick()
        val sign = Robolectric.buildActivity(SignSelectActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        // Braces and commas inside the remark must reach the server in one memo.
        sign.findViewById<EditText>(R.id.sign_remark).setText("见{图1},{图2}")
        button(sign, "保存").performClick()
        waitFor("the saved remark") { server.marks["1001|/pages/document/index|12"].toString() == "[{\"p\":1,\"memo\":\"见{图1},{图2}\"}]" }

        // a save the server can't take is sent once and retried three times
        fun saves() = server.requests.count { it.path.endsWith("pdfmark/save") }
        val before = saves()
        server.marksDown = true
        try {
            sign.findViewById<EditText>(R.id.sign_remark).setText("见图3")
            button(sign, "保存").performClick()
            // One rejected send plus three retries make four more requests; the sleep then shows
            // no further one arrives.
            waitFor("the retries") { saves() >= before + 4 }
            Thread.sleep(1000)
            assertEquals(before + 4, saves())
        } finally {
            server.marksDown = false
        }
    }

    @Test
    fun theMarksOfAChannelAreAskedForInOnePathSegment() {
        // No user is cached here, so the key starts with userid 0; the channel holds a slash and
        // non-ASCII text.
        server.marks["0|/pages/images/图集|11"] = JSON.parseArray("[{\"p\":2,\"memo\":\"图\"}]")
        val main = started()
        val viewer = opened(main) { channel = "/pages/images/图集"; dataid = 11 }
        waitFor("the marks") { viewer.signMarks.size == 1 }
        // the channel's Base64 holds a '/' in the standard alphabet
        assertTrue(Regex(".*/pdfmark/0/[^/]+/11").matches(server.requests.last { it.path.contains("/pdfmark/0/") }.path))
    }

    @Test
    fun withoutAChannelMapTheViewerStillOpens() {
        val channels = server.channels
        server.channels = null // the server's channel answer carries no map
        try {
            BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Only the mask is awaited, since without the map the channel preference stays unset.
            waitFor("the home page") { main.maskImage.visibility == View.GONE }
            assertEquals(null, prefs().getString("APP_CHANEL_MAP", null))
            opened(main)
        } finally {
            // Restores the server's channel answer for later tests.
            server.channels = channels
        }
    }

    @Test
    fun localRemarkEntriesAreTakenOnceAndStaleOrBrokenOnesDoNotStopTheViewer() {
        val main = started()
        val cache = DiskCache.getInstance(app)
        val entry = cache.getFileIndex().fileFor("BookMarks_PDF" + File(app.filesDir, "doc.pdf").absolutePath)
        // The entry keyed by BookMarks_PDF plus the PDF path holds [3]; opening the viewer reads
        // it and deletes it.
        entry.writeText("[3]")
        val viewer = opened(main)
        assertFalse(entry.exists())
        fun reopened() {
            viewer.rootView!!.findViewById<View>(R.id.lock).performClick()
            waitFor("the viewer to close") { !viewer.isAdded }
            opened(main)
        }
        // An entry with a prefix before the list is deleted on the next opening as well.
        entry.writeText("1000000000000-60 [3]")
        reopened()
        assertFalse(entry.exists())
        // An entry that is not a list stays on disk, and the viewer still opens.
        entry.writeText("not a list")
        reopened()
        assertTrue(entry.exists())
    }

    @Test
    fun collectAsksThePageAndItsAnswerStrikesTheLabel() {
        val main = started()
        // menuurl plus collected 1 make the collect label visible and struck through with width 6.
        val viewer = shown(main, "menuurl" to "pages/document/index", "collected" to 1)
        assertEquals(View.VISIBLE, viewer.strikeView!!.visibility)
        assertEquals(6f, viewer.strikeView!!.strikeWidth)
        viewer.strikeView!!.performClick()
        // Clicking asks the page through collect_changed with the new state, 0 for uncollect; the
        // answer true then sets the strike width to 0.
        pageCalled(main, "javascript:collect_changed('0')")
        web(main).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        waitFor("no strike") { viewer.strikeView!!.strikeWidth == 0f }
        viewer.strikeView!!.performClick()
        pageCalled(main, "javascript:collect_changed('1')")
        // Collecting again sends 1; after true, collected becomes 1 and the strike returns to
        // width 6.
        web(main).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        waitFor("the strike") { viewer.getPdfInfor().collected == 1 && viewer.strikeView!!.strikeWidth == 6f }
    }

    @Test
    fun pageImagesAreSharedWithTheRemarkOrSavedThroughTheLocalServer() {
        server.marks["0|/pages/document/index|9"] = JSON.parseArray("[{\"p\":1,\"memo\":\"第一页的备注\"}]")
        val main = started()
        // With invalidMember set, the page-image entries share directly, unlike the membership
        // test below; dataid 9 loads the page-1 remark.
        val viewer = opened(main) { dataid = 9; invalidMember = true }
        waitFor("the marks") { viewer.signMarks.size == 1 }
        val pdf = File(viewer.getPdfInfor().filepath).canonicalPath
        // Counts this process's open descriptors that resolve to the PDF; equal counts before and
        // after show that rendering released its handle.
        fun openFiles() = File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath == pdf }.getOrDefault(false) }
        val filesBefore = openFiles()
        // ln_on shares the current page with its remark drawn beneath it.
        popupItem(viewer, R.id.ln_on).performClick()
        val (_, uri) = chooserStream(main)
        val image = File(app.externalCacheDir, uri.lastPathSegment!!)
        // inJustDecodeBounds reads only width and height, without decoding pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(image.absolutePath, bounds)
        // an A4 page is 595 x 841 points; one remark line adds 18 px below it
        assertEquals(595 to 841 + 18, bounds.outWidth to bounds.outHeight)
        // the page is drawn at its own size above the remark, as without one; the PDF was closed again
        popupItem(viewer, R.id.ln_off).performClick()
        val plain = File(app.externalCacheDir, chooserStream(main).second.lastPathSegment!!)
        // Finds the first row holding a pixel whose red channel is below 128.
        fun firstDarkRow(f: File) = BitmapFactory.decodeFile(f.absolutePath).let { b -> (0 until b.height).first { y -> (0 until b.width).any { x -> android.graphics.Color.red(b.getPixel(x, y)) < 128 } } }
        // Equal first dark rows mean the page sits at the same height in both images, with the
        // remark only appended below.
        assertEquals(firstDarkRow(plain), firstDarkRow(image))
        assertEquals(filesBefore, openFiles())

        popupItem(viewer, R.id.ln_ebutton_un).performClick()
        waitFor("save_pz") { web(main).lastEvaluatedJavascript?.startsWith("javascript:save_pz('http://127.0.0.1:") == true }
        val url = web(main).lastEvaluatedJavascript!!.removePrefix("javascript:save_pz('").removeSuffix("')")
        val saved = File(viewer.filePath!!)
        // Fetching the URL must return 200 and exactly the bytes of the image at filePath.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(it.body!!.bytes().contentEquals(saved.readBytes()))
        }
        // The page answers true; the app then toasts and deletes the served image.
        web(main).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // earlier tests' activities still listen on EventBus and may toast first: wait for both
        waitFor("the toast and the image removed") { ShadowToast.getTextOfLatestToast() == "已保存到工程相册" && !saved.exists() }
    }

    @Test
    fun withoutMembershipAPageImageShowsTheVipTipWhoseAnswerReturnsToTheViewer() {
        val main = started()
        val viewer = opened(main)
        // Without membership, the page-image entry calls show_viptip('1') and shows the home page
        // instead of starting a share.
        popupItem(viewer, R.id.ln_off).performClick()
        pageCalled(main, "javascript:show_viptip('1')")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.homeFragment).visibility)
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        // the page made the reader a member: back in the viewer, the page image is shared
        web(main).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // The answer true sets invalidMember and shows the viewer again.
        waitFor("the viewer") { viewer.isVisible && main.findViewById<View>(R.id.pdfFragment).visibility == View.VISIBLE && viewer.getPdfInfor().invalidMember }
        assertEquals(View.GONE, main.findViewById<View>(R.id.homeFragment).visibility)
        popupItem(viewer, R.id.ln_off).performClick()
        assertEquals("image/*", chooserStream(main).first.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun theOriginalPdfIsCopiedSharedAndTheSendIsLogged() {
        val main = started()
        // ispdf, sendable 1 and mid m7 enable sharing the viewed PDF itself.
        val viewer = shown(main, "ispdf" to true, "sendable" to 1, "mid" to "m7")
        popupItem(viewer, R.id.ln_strike).performClick()
        val (chooser, uri) = chooserStream(main)
        // That file is copied to filesDir/tmp under the file name and shared from there.
        val copy = File(app.filesDir, "tmp/规范.pdf")
        assertEquals(copy.name, uri.lastPathSegment)
        assertTrue(copy.readBytes().contentEquals(File(viewer.getPdfInfor().filepath).readBytes()))
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null)
        // Returning from the chooser with RESULT_OK logs the send through save_sendlog (did is
        // dataid 7, tp the mid m7, userid 0 with no cached user) and deletes the copy.
        pageCalled(main, "javascript:save_sendlog('{\"did\":7,\"tp\":\"m7\",\"userid\":0,\"snap\":1}')")
        assertFalse(copy.exists())
    }

    @Test
    fun anotherFileTypeIsDownloadedFirstThenShared() {
        // A non-PDF file with fixed text lets the shared copy be checked by content.
        File("target/stub-data/files/plan.dwg").apply { parentFile!!.mkdirs(); writeText("AC1027 drawing") }
        val main = started()
        // realfile names a different file to share, so the share entry first downloads it behind
        // the progress dialog.
        val viewer = shown(main, "sendable" to 1, "mid" to "m7", "filename" to "plan.dwg", "realfile" to server.baseUrl() + "files/plan.dwg")
        popupItem(viewer, R.id.ln_strike).performClick()
        assertTrue(main.progressDialog?.dialog?.isShowing == true)
        val progress = main.progressDialog!!
        waitFor("the share") { shadowOf(main).peekNextStartedActivityForResult() != null }
        assertFalse(progress.dialog.isShowing)
        val (_, uri) = chooserStream(main)
        assertEquals("plan.dwg", uri.lastPathSegment)
        assertEquals("AC1027 drawing", File(app.filesDir, "tmp/plan.dwg").readText())
        // The download stays at externalCacheDir/plan.dwg and is recorded in realfilepath, while
        // the shared copy lives in filesDir/tmp.
        assertEquals(File(app.externalCacheDir, "plan.dwg").absolutePath, viewer.getPdfInfor().realfilepath)
    }

    @Test
    fun withoutSendableTheOriginalFileShowsTheLimitTip() {
        val main = started()
        // sendable 0 makes that entry ask the page for show_viptip('2') instead of sharing.
        val viewer = shown(main, "ispdf" to true, "sendable" to 0, "mid" to "m7")
        popupItem(viewer, R.id.ln_strike).performClick()
        pageCalled(main, "javascript:show_viptip('2')")
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun feedbackOpensThePageWithTheDocumentAndThePageClosesIt() {
        // The cached user 1001 appears as userid in the feedback parameters.
        BoxUtil.putCacheEntry(app, "JIANZHUBOX_USER", JSONObject().fluentPut("id", 1001).fluentPut("token", "tk1001"))
        val main = started()
        val viewer = opened(main)
        // The feedback entry starts PopFrameActivity, whose WebView loads the feedback page.
        popupItem(viewer, R.id.share_btn_comment).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PopFrameActivity::class.java.name, intent.component!!.className)
        val pop = Robolectric.buildActivity(PopFrameActivity::class.java, intent).setup().get()
        val webView = find(pop.window.decorView, WebView::class.java)!!
        // The URL is WAP_URL plus the feedback path and p= with URI-encoded JSON: dataid 7, the
        // file name as title, userid 1001 and isfirst true.
        assertEquals(prefs().getString("WAP_URL", "") + "pages/v2/feedback/index?p=" + Uri.encode("{\"dataid\":7,\"title\":\"规范.pdf\",\"userid\":1001,\"isfirst\":true}"),
            shadowOf(webView).lastLoadedUrl)
        (shadowOf(webView).getJavascriptInterface("android") as PopFrameActivity.FeedbackBridge).closefeedback()
        assertTrue(pop.isFinishing)
    }
}
