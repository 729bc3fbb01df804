package com.ixlano.www

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.doc.model.PdfInfo
import app.jsbridge.BoxUtil
import com.ixlano.www.fragment.BoxPdfViewer
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.services.FileDownloadService
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The PDF viewer in the main window (issue 4), each job from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    private val server = TestServer.server
    private val app get() = RuntimeEnvironment.getApplication()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // the clock moves on with real time, so delayed posts (FileDownloader's) run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** A PDF of six pages with an outline: 第一章 (p1) > 1.1 (p2), 第二章 (p4), 第三章 (p6). */
    private fun makePdf(file: File): File {
        file.parentFile!!.mkdirs()
        PDDocument().use { doc ->
            for (i in 1..6) {
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 24f); it.newLineAtOffset(72f, 700f); it.showText("Page $i"); it.endText()
                }
            }
            fun item(title: String, page: Int) = PDOutlineItem().apply {
                this.title = title
                destination = PDPageFitDestination().apply { this.page = doc.getPage(page - 1) }
            }
            val outline = PDDocumentOutline()
            outline.addLast(item("第一章", 1).apply { addLast(item("1.1", 2)) })
            outline.addLast(item("第二章", 4))
            outline.addLast(item("第三章", 6))
            doc.documentCatalog.documentOutline = outline
            doc.save(file)
        }
        return file
    }

    private fun prefs() = app.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)

    /** MainActivity after the agreement was given once, with its home page loaded. */
    private fun started(): MainActivity {
        BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the home page") { prefs().getString("APP_CHANEL_MAP", null) != null && main.maskImage.visibility == View.GONE }
        return main
    }

    private fun doc(configure: PdfInfo.() -> Unit = {}) = PdfInfo().apply {
        filename = "规范.pdf"; channel = "/pages/document/index"; dataid = 7; menuurl = "pages/document/index"; configure()
    }

    /** Opens a local PDF the way a finished download does, and waits until the viewer shows it. */
    private fun opened(main: MainActivity, configure: PdfInfo.() -> Unit = {}): BoxPdfViewer {
        main.openPdf(doc { filepath = makePdf(File(app.filesDir, "doc.pdf")).absolutePath; configure() })
        val viewer = main.pdfViewerFragment
        waitFor("the viewer") { viewer.isAdded && viewer.pageNumberView?.text?.toString() == "${viewer.getPdfInfor().pageIndex + 1} / 6" }
        return viewer
    }

    /** Android runs FileDownloader's service when the app starts it; here the test does. */
    private fun runDownloadService() {
        waitFor("the download service to be started") { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @After
    fun stopDownloadService() = FileDownloader.getImpl().unBindService()

    @Test
    fun downloadPdfFetchesIntoTheCacheShowsProgressAndOpens() {
        makePdf(File("target/stub-data/files/dl.pdf"))
        val main = started()
        val url = server.baseUrl() + "files/dl.pdf"
        main.showpdfactivity(doc { fileurl = url; filecachekey = url })
        runDownloadService()
        waitFor("the progress dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textView_status) != null }
        val dialog = ShadowDialog.getLatestDialog()
        waitFor("the viewer") { main.pdfViewerFragment.isAdded && main.pdfViewerFragment.pageNumberView?.text?.toString() == "1 / 6" }
        assertFalse(dialog.isShowing)
        val path = BoxUtil.getCacheEntry(app, "JIANZHUBOX_FILES").getString(url)
        assertTrue(path.startsWith(app.externalCacheDir!!.absolutePath) && File(path).length() == File("target/stub-data/files/dl.pdf").length())
        assertTrue(BoxUtil.getFileIndex(app).contains(url))
    }

    @Test
    fun aFailedDownloadToastsAndClosesTheDialog() {
        val main = started()
        val url = server.baseUrl() + "files/missing.pdf"
        main.showpdfactivity(doc { fileurl = url; filecachekey = url })
        runDownloadService()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "PDF获取失败，请重试" }
        waitFor("the dialog to close") { main.progressDialog == null }
    }
}
