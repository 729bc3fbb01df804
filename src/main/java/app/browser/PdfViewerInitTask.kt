/*
 * Prepares a BoxPdfViewer and opens its PDF. It looks up the document's channel key and type in a
 * saved channel map, then picks the title, sets zoom and menu visibility, and restores locally
 * cached bookmark pages. Next it queues MarksLoader on the context's executor and loads the file
 * into the PDFView, with the viewer as load, page-change and tap handler. Finally it builds the
 * share popup and wires its rows and the lock and share buttons to click listeners. Results are
 * written into the viewer's fields (pdf info, remark, pageNumbers, signMarks, serverConfig,
 * popupWindow) rather than returned.
 */
package app.browser

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.View.inflate
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.PopupWindow
import app.doc.model.SignRemark
import app.jsbridge.DiskCache
import app.jsbridge.DiskCache.ExpiryHeader
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.barteksc.pdfviewer.PDFView
import com.ixlano.www.R
import com.ixlano.www.fragment.BoxPdfViewer
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

class PdfViewerInitTask(val viewer: BoxPdfViewer, val menuView: View?) : Runnable {


    override fun run() {
        // 频道检测
        val prefs = viewer.mContext.applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)
        // A missing map gives an empty string; the lookup below uses safe calls, so when nothing
        // matches, channelkey and channeltp keep their values.
        val channelMap = prefs.getString("APP_CHANEL_MAP", "").toString()

        var channels = JSON.parseArray(channelMap)
        // Each entry is an object with k, v and t; the first whose k equals the PDF's channel
        // supplies channelkey from v and channeltp from t.
        val channelEntry = channels?.filter {
            val entry = it as JSONObject
            entry.getString("k") == viewer.getPdfInfor().channel
        }?.firstOrNull()
        channelEntry?.let {
            var entry = it as JSONObject
            viewer.getPdfInfor().channelkey = entry.getString("v")
            viewer.getPdfInfor().channeltp = entry.getIntValue("t")
        }
        // A blank filename falls back to the title saved under sharetitle, which is empty when
        // none is stored.
        if (viewer.getPdfInfor().filename.trim().isEmpty()) {
            val sharedPref = viewer.activity!!.applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)
            viewer.remark = sharedPref.getString("sharetitle", "").toString()
        } else {
            viewer.remark = viewer.getPdfInfor().filename
        }
        var pdfView = viewer.mPdfView!!
        pdfView.setMaxZoom(viewer.getPdfInfor().maxzoom.toFloat())
        pdfView.setBackgroundColor(Color.GRAY);

        // An empty menuurl hides the menu view; any other value calls updateStrike instead.
        if (viewer.getPdfInfor().menuurl == "") {
            menuView?.visibility = View.GONE
            menuView?.invalidate();
        } else {
            viewer.updateStrike()
        }
        // pageNumbers is replaced with a fresh list before cached pages are added, so pages from
        // an earlier run are dropped.
        viewer.pageNumbers = ArrayList<Int>()

        // 加载标记(本地)
        viewer.serverConfig = DiskCache.getInstance(viewer.mContext)
        // Cached bookmarks are keyed by the PDF's file path, so each file has its own entry.
        val key = "BookMarks_PDF" + viewer.getPdfInfor().filepath
        val file = viewer.serverConfig!!.getFileIndex().fileFor(key)
        var tempValue: String? = null
        if (file.exists()) {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader(file))
                var tempString: String = ""
                var line: String? = reader.readLine()

                while (line != null) {
                    // Lines are joined with CRLF, so the text handed to ExpiryHeader ends with a
                    // line break.
                    tempString = tempString + line + "\r\n"
                    line = reader.readLine()
                }
                // An expired entry is removed and not read, so tempValue stays null.
                if (ExpiryHeader.isExpired(tempString)) {
                    viewer.serverConfig!!.removeEntry(key)
                } else {
                    tempValue = ExpiryHeader.strip(tempString)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e1: IOException) {
                        e1.printStackTrace()
                    }
                }
            }
        }
        // tempValue is null when there is no file, reading failed or the entry expired; parse
        // errors are caught and give null, and savedPages?.let then restores nothing.
        val savedPages = try {
            JSON.parseArray(tempValue)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        // Each entry is cast to Int and added to pageNumbers, but a SignRemark with an empty
        // remark is added only while signMarks is empty; [3, 7] with no marks gives pageNumbers
        // [3, 7] and one SignRemark for page 3. The cache entry is removed afterwards.
        savedPages?.let {
            savedPages.forEach {
                val pageNo = it as Int
                viewer.pageNumbers.add(pageNo)
                if (viewer.signMarks.size == 0) {
                    viewer.signMarks.add(SignRemark(pageNo, ""))
                }
            }
            viewer.serverConfig!!.removeEntry(key)
        }
        // 加载标签
        viewer.mContext.executor.execute(MarksLoader(viewer))


        // The file opens at pageIndex, scrolls vertically and puts 3 units of spacing between
        // pages.
        val path: String = viewer.getPdfInfor().filepath
        val pageIndex = viewer.getPdfInfor().pageIndex
        var pdfFile = File(path)
        // 配置PDF加载参数并应用到视图
        pdfView.fromFile(pdfFile)
            .defaultPage(pageIndex)
            .enableAnnotationRendering(true)
            .onLoad(viewer)
            .onPageChange(viewer)
            .onTap(viewer)
            .enableDoubletap(true)
            .swipeHorizontal(false)
            .spacing(3)
            .load()
        // pdfView初始化完成
        // pop-up窗口开启
        viewer.popupWindow = PopupWindow(inflate(viewer.mContext, R.layout.pdf_shares, null), WRAP_CONTENT, WRAP_CONTENT)
        // Measuring with unspecified bounds gives the content view its natural size before the
        // popup is shown.
        viewer.popupWindow?.isOutsideTouchable = true
        viewer.popupWindow?.isTouchable = true
        viewer.popupWindow?.isFocusable = true
        viewer.popupWindow?.getContentView()?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        viewer.popupWindow?.setTouchInterceptor(TouchClickListener())
        // The ln_strike row is hidden when mid is empty or sendable is -1; its click handler is
        // still attached below.
        if (viewer.getPdfInfor().mid == "" || viewer.getPdfInfor().sendable == -1) {
            viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_strike)?.visibility = View.GONE
        }
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_share)?.setOnClickListener(QqShareClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_status)?.setOnClickListener(WxTimelineShareClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_back)?.setOnClickListener(WxFriendShareClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_strike)?.setOnClickListener(OpenFileClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_off)?.setOnClickListener(ShareWholePageClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_on)?.setOnClickListener(ShareVisibleRegionClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_ebutton_un)?.setOnClickListener(SaveWholePageClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.ln_ebutton)?.setOnClickListener(SaveVisibleRegionClickListener(viewer))
        viewer.popupWindow?.getContentView()?.findViewById<LinearLayout>(R.id.share_btn_comment)?.setOnClickListener(FeedbackClickListener(viewer))
        //点击锁屏
        viewer.rootView?.findViewById<View>(R.id.lock)?.setOnClickListener(BackToHomeClickListener(viewer))
        //显示更多功能
        viewer.rootView?.findViewById<View>(R.id.bar_share)?.setOnClickListener(ShowPopupClickListener(viewer))
    }
}
