// The uni-app/weex host's part for the plug-in com.zalteno.ixlano.pdfviewer (the host is not served;
// stubs/java/io/dcloud and com/taobao/weex stand in for its classes). PluginHost does what the host
// does and no more: it runs the plug-in's hook, makes the module for a page and calls the module's
// script methods by name as the page does. PluginHostRun starts the server stand-in, opens a PDF
// through show(...), prints what the plug-in's screen shows, writes target/screens/plugin.png and
// calls dismiss(). Run it with the README's command; the test run leaves it out (its name ends in Run).
package stubs.run

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.WXSDKEngine
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.common.WXModule
import com.zalteno.ixlano.pdfviewer.PDFViewActivity
import com.zalteno.ixlano.pdfviewer.PdfViewer_AppProxy
import io.dcloud.weex.AppHookProxy
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer
import java.io.File
import java.net.URI

/** The host for one page (an Activity): the plug-in's hook has run and the page has its module. */
class PluginHost(val page: Activity) {
    init {
        val hook: AppHookProxy = PdfViewer_AppProxy()
        hook.onCreate(page.application)
    }

    val module: WXModule = WXSDKEngine.newModule("IxlaNo-PdfViewer", WXSDKInstance(page))!!

    /** The page's script calls the module's @JSMethod of that name. */
    fun call(method: String, vararg args: Any?) {
        module.javaClass.methods.first { it.name == method && it.isAnnotationPresent(JSMethod::class.java) }.invoke(module, *args)
    }

    companion object {
        /** A PDF of five pages with an outline (第一章 p.1 > 1.1 p.2, 第二章 p.4), as a page would have downloaded it. */
        @JvmStatic
        fun samplePdf(file: File): File {
            PDDocument().use { doc ->
                repeat(5) { doc.addPage(PDPage()) }
                val outline = PDDocumentOutline()
                fun item(title: String, page: Int) = PDOutlineItem().apply { this.title = title; setDestination(doc.getPage(page)) }
                outline.addLast(item("第一章", 0).apply { addLast(item("1.1", 1)) })
                outline.addLast(item("第二章", 3))
                doc.documentCatalog.documentOutline = outline
                doc.save(file)
            }
            return file
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PluginHostRun {
    @Test
    fun run() {
        val server = StubServer.start(URI(System.getProperty("ixlano.server")).port, File("target/stub-data").apply { mkdirs() })
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = PluginHost(page)
        val pdf = PluginHost.samplePdf(File(page.filesDir, "sample.pdf"))
        val options = JSONObject().fluentPut("filename", "示例文档").fluentPut("filepath", pdf.path).fluentPut("fileurl", "files/sample.pdf")
            .fluentPut("pageno", 2).fluentPut("ch", "/pages/document/index").fluentPut("dataid", 7).fluentPut("userid", 9)
        host.call("show", options, JSCallback { println("callback: $it") })
        val viewer = Robolectric.buildActivity(PDFViewActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val end = System.currentTimeMillis() + 30000
        while (viewer.findViewById<TextView>(com.ixlano.www.R.id.navigation_pageno).text.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        show("plugin", viewer)
        host.call("dismiss")
        server.stop()
    }
}
