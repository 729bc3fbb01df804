/*
 * Shows a PDF file in a PDFView between a top and a bottom bar, and reacts to the viewer's tap,
 * page-change and load-complete callbacks. onPageChanged records the 0-based page in the PdfInfo
 * and picks the current bookmark from a flattened table of contents that loadComplete builds;
 * loadComplete also wires the bar buttons. renderPageImage draws the current page into a JPEG,
 * optionally with that page's sign remark and a watermark. The image is then either shared through
 * the host activity or announced on EventBus as a file-server URL. onActivityResult handles page
 * jumps, edited sign marks, and a log event after a share.
 */
package com.ixlano.www.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import app.browser.CollectClickListener
import app.browser.MarkListClickListener
import app.browser.PageSelectClickListener
import app.browser.PdfViewerInitTask
import app.browser.SignSelectClickListener
import app.doc.model.BookmarkItem
import app.doc.model.PdfInfo
import app.doc.model.SignRemark
import app.doc.event.DocOperation
import app.doc.event.DocOperationHolder
import app.jsbridge.DiskCache

import com.github.barteksc.pdfviewer.PDFView
import com.ixlano.www.MainActivity
import com.ixlano.www.R
import com.ixlano.www.activity.BoxBaseActivity
import com.ixlano.www.activity.PDFViewActivity
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import org.greenrobot.eventbus.EventBus

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class BoxPdfViewer : Fragment(), OnTapListener, OnPageChangeListener, OnLoadCompleteListener {
    /**
     * Must be assigned before any method that calls getPdfInfor runs; its pageIndex is written by
     * onPageChanged and read by renderPageImage.
     */
    lateinit var _pdfInfor: PdfInfo
        lateinit var mContext: MainActivity
        var mPdfView: PDFView? = null
        var rootView: View? = null
        var bottomBar: LinearLayout? = null
        var topBar: LinearLayout? = null
        var pageNumberView: TextView? = null
        var strikeView: CustomTextView? = null
        var moreButton: ImageButton? = null
        var popupWindow: PopupWindow? = null
        var filePath: String? = null
        lateinit var bookmark: BookmarkItem
        var serverConfig: DiskCache? = null
        /**
         * True only after copyToTmpAndOpen copied the file; it selects which log payload
         * onActivityResult posts for request 9100.
         */
        var hasTempCopy = false

        /**
         * Table of contents flattened depth-first, parents before children, with 1-based page
         * numbers.
         */
        @JvmField val bookmarkList: MutableList<BookmarkItem> = ArrayList<BookmarkItem>()
        /**
         * Mirrors the page numbers of signMarks in the same order, once rebuildPageNumbers has
         * run.
         */
        var pageNumbers: MutableList<Int> = ArrayList()
        @JvmField var signMarks: MutableList<SignRemark> = ArrayList()
        @JvmField var remark = ""
        var barsVisible = true
        var tmpPath = ""
fun getPdfInfor(): PdfInfo {
return _pdfInfor
}

        fun shareImageViaServer(visibleRegionOnly: Boolean) {
            if (this.mPdfView != null && this.mPdfView!!.getPageCount() == 0) return
            // The image lands in externalCacheDir, which the URL rewrite below depends on.
            val filename = this.renderPageImage(visibleRegionOnly)
            val server = DiskCache.getInstance(activity!!.applicationContext)
            var config: com.alibaba.fastjson.JSONObject
            try {
                val dir = File(activity!!.applicationContext.filesDir.absolutePath, "boxappcache.tmp")
                if (dir.parent != null) {
                    val parent = File(dir.parent!!)
                    if (!parent.exists()) parent.mkdirs()
                }
                if (!dir.exists()) dir.createNewFile()
                // The config file is created empty if absent; a null parse result or an exception
                // leaves an empty config, whose missing port key reads as 0.
                config = JSON.parseObject(dir.readText()) ?: com.alibaba.fastjson.JSONObject()
            } catch (ex: Exception) {
                config = com.alibaba.fastjson.JSONObject()
            }
            val port = config.getIntValue("FILESERVER_PORT_KEY")
            // Local cache files are served by the file server under the same relative path
            val filename2 = filename.replace(activity!!.applicationContext.externalCacheDir!!.absolutePath,
                    "http://" + server.getServer()!!.host + ":"+port)
            // Keeps the local path of the image while the event carries the URL form.
            filePath = filename
            EventBus.getDefault().post(DocOperationHolder(DocOperation(DocOperation.TYPE_OF_SAVEIMAGE, filename2)))
        }
        fun shareImage(visibleRegionOnly: Boolean) {
            if (this.mPdfView != null && this.mPdfView!!.getPageCount() == 0) return
            if (this.getPdfInfor().invalidMember) {
                val file = File(renderPageImage(visibleRegionOnly))
                // Clearing the flag makes a later 9100 result post the log payload for the no-copy
                // case.
                this.hasTempCopy = false
                mContext.shareFile(file, "image/*")
            } else {
                mContext.showTip(DocOperation.TYPE_STRING_OF_VIP_WARNGING)
            }
        }
        /**
         * Walks the outline recursively so children follow their parent. Each level adds one dash
         * to sep, and the indent is sep.length times 24dp rounded to pixels. At density 2 that is
         * int(48.5) = 48 px for top-level entries and 96 px for their children.
         */
        fun buildBookmarks(tree: List<PdfDocument.Bookmark>, sep: String) {
            for (book in tree) {
                val title = book.title
                val pgno = book.pageIdx.toInt()
                val item = BookmarkItem(title, pgno + 1)
                item.lefpadding = (
                        sep.length * ((12f * 2f) * this.mContext.getResources().getDisplayMetrics().density + 0.5f).toInt()
                )
                this.bookmarkList.add(item)
                if (book.children.isNotEmpty()) {
                    buildBookmarks(book.children, "$sep-")
                }
            }
        }
        fun updateStrike() {
            // A width of 0 switches the line off, since CustomTextView.onDraw draws only for
            // widths above 0.
            if (getPdfInfor().collected == 1) {
                this.strikeView?.setStrikeWith(6f)
            } else this.strikeView?.setStrikeWith(0f)
            this.strikeView?.invalidate()
        }
        fun copyToTmpAndOpen(file: String) {
            try {
                // The share goes to the app's filesDir/tmp/<filename>, and its path is remembered
                // so the 9100 result can delete it.
                val destinationPath = "${mContext.filesDir.absolutePath.toString()}${File.separator}tmp${File.separator}${this.getPdfInfor().filename}"
                val tmpdir = File(destinationPath)
                if (!tmpdir.exists()) tmpdir.mkdirs()
                val target = Paths.get(destinationPath)
                tmpPath = File(destinationPath).absolutePath
                Files.copy(Paths.get(file), target, StandardCopyOption.REPLACE_EXISTING)
                hasTempCopy = true
                mContext.shareFile(File(destinationPath), "application/pdf")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        fun rebuildPageNumbers() {
            // Replaced with a new list rather than cleared; with no sign marks the range 0..-1 is
            // empty and the list stays empty.
            pageNumbers = arrayListOf<Int>()
            for (i in 0..signMarks.size - 1) {
                this.pageNumbers.add(this.signMarks.get(i).pageNo)
            }
        }
        // A tap slides both bars out of view, the next one brings them back
        override fun onTap(e: MotionEvent) :Boolean{
            if (barsVisible) {
                // The bottom bar moves down by its own height and the top bar up by its own
                // height, so both leave the screen.
                this.bottomBar!!.animate().translationY(this.bottomBar!!.height.toFloat()).setInterpolator(AccelerateInterpolator(2.0f))
                this.topBar!!.animate().translationY((0 - this.topBar!!.height).toFloat()).setInterpolator(AccelerateInterpolator(2.0f))
            } else {
                this.bottomBar!!.animate().translationY(0f).setInterpolator(AccelerateInterpolator(2.0f))
                this.topBar!!.animate().translationY(0f).setInterpolator(AccelerateInterpolator(2.0f))
            }
            barsVisible = !barsVisible
            // Returning true reports the tap as handled.
            return true
        }
        // ==========================================================================================
        // PDFView callbacks
        // ==========================================================================================

        override fun onPageChanged(page: Int, pageCount: Int) {
            // The viewer passes a 0-based index, while bookmarks and the label use 1-based pages.
            this.getPdfInfor().pageIndex = page
            var pageNo = page + 1
            var i = 0
            val lastIndex = this.bookmarkList.size - 1
            if (lastIndex >= 0) {
                // Picks the bookmark before the first one that starts after the current 1-based page,
                // relying on bookmarkList being in table-of-contents order. With page 5 and entries
                // on pages 1, 4 and 7 it picks 4; pages before the first entry pick the first one,
                // and pages from the last entry's page on pick the last one.
                while (true) {
                    if (this.bookmarkList.get(i).pageno > pageNo) {
                        this.bookmark = this.bookmarkList.get(if(i>0)i-1 else 0)
                        break
                    } else {
                        if (i + 1 > lastIndex) { this.bookmark = this.bookmarkList.get(i); break } else i += 1
                    }
                }
            }
            // Before loadComplete assigns pageNumberView this safe call does nothing, so early
            // page changes leave no label text.
            this.pageNumberView?.setText(Html.fromHtml("<u>${pageNo}</u> / " + pageCount, Html.FROM_HTML_MODE_LEGACY));
        }
        override fun loadComplete(nbPages: Int) {
            // Clearing first keeps a repeated load from appending a second copy of the outline.
            this.bookmarkList.clear()
            var bookmarks = this.mPdfView!!.getTableOfContents()
            // Starting with "-" gives top-level entries one indent unit.
            buildBookmarks(bookmarks, "-")
            if (this.bottomBar != null) {
                if (this.bookmarkList.size > 0) {
                    this.rootView?.findViewById<View>(R.id.fav)?.setOnClickListener(MarkListClickListener(this))
                } else this.rootView?.findViewById<ImageButton>(R.id.fav)?.setImageDrawable(getResources().getDrawable(R.drawable.ic_gotopage,null))
                this.rootView?.findViewById<View>(R.id.collectbut)?.setOnClickListener(CollectClickListener(this))
                this.rootView?.findViewById<View>(R.id.pageno)?.setOnClickListener(PageSelectClickListener(this))
                this.moreButton = this.rootView?.findViewById<ImageButton>(R.id.more)
                this.moreButton!!.setOnClickListener(SignSelectClickListener(this))
                // Lets the more button open a context menu for this fragment.
                this.registerForContextMenu(this.moreButton!!)
                this.pageNumberView = this.bottomBar!!.findViewById<TextView>(R.id.pageno)
            }
            if (this.pageNumberView != null) {
                // maxPages is stored only when the label exists, so it stays unset if the layout
                // has no bottom bar.
                this.getPdfInfor().maxPages = nbPages
                this.pageNumberView!!.setText(
                        Html.fromHtml("<u>${this.getPdfInfor().pageIndex + 1}</u> / " + nbPages, Html.FROM_HTML_MODE_LEGACY));
            }
        }
override    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
            super.onActivityResult(requestCode, resultCode, intent)
            if (requestCode == PDFViewActivity.PAGE_CHANGE_REQUEST && resultCode == Activity.RESULT_OK) {
                // The extra is a 1-based page, defaulting to 1, and jumpTo takes a 0-based index
                // without animation.
                val pageNo = intent?.getIntExtra("pageno", 1)!!
                this.mPdfView?.jumpTo(pageNo - 1, false)
            }
            if (requestCode == PDFViewActivity.SIGN_MARK_EDITOR_REQUEST && resultCode == Activity.RESULT_OK && intent != null) {
                // A default of -1 means no jump happens when the editor returns no page.
                val pageNo = intent.getIntExtra("pageno", -1)
                if (pageNo > 0) this.mPdfView?.jumpTo(pageNo - 1, false)
                if (intent.extras?.containsKey("marks")!!) {
                    val marks = intent.extras?.get("marks")
                    // The returned marks replace the list wholesale, so pageNumbers is rebuilt to
                    // match.
                    this.signMarks = marks as MutableList<SignRemark>
                    rebuildPageNumbers()
                }
            }
            // Deletes the temp copy made by copyToTmpAndOpen, if any. It then posts a log event:
            // after a copy with a positive dataid it sends did, tp, userid and snap 1. After a
            // copy without one the object stays empty. Without a copy it sends tp, userid, snap 9
            // and op 1.
            if (requestCode == 9100) {
                if (File(tmpPath).exists()) {
                    File(tmpPath).delete()
                }
                if (hasTempCopy) {
                    val obj = JSONObject()
                    if (this.getPdfInfor().dataid > 0) {
                        obj.put("did", this.getPdfInfor().dataid)
                        obj.put("tp", this.getPdfInfor().mid)
                        obj.put("userid", this.getPdfInfor().userid)
                        obj.put("snap", 1)
                    }
                    val op = DocOperation(DocOperation.TYPE_OF_SAVE_SEND_LOG, obj.toString())
                    EventBus.getDefault().post(DocOperationHolder(op))
                }else {
                    val obj = JSONObject()
                        obj.put("tp", this.getPdfInfor().mid)
                        obj.put("userid", this.getPdfInfor().userid)
                        obj.put("snap", 9)
                    obj.put("op", 1)
                    val op = DocOperation(DocOperation.TYPE_OF_SAVE_SEND_LOG, obj.toString())
                    EventBus.getDefault().post(DocOperationHolder(op))
                }
            }
        }
override    fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }
override   fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The host must be a MainActivity, or this cast throws.
            mContext = activity as MainActivity
            val view = inflater.inflate(R.layout.pdffragmentcontent, container, false)
            this.rootView = view
            this.mPdfView = view.findViewById<PDFView>(R.id.pdfView)
            // Gives the lateinit bookmark a placeholder so it can be read before the first page
            // change sets it.
            this.bookmark = BookmarkItem("", 0)
            this.topBar = view.findViewById<LinearLayout>(R.id.top)
            this.bottomBar = view.findViewById<LinearLayout>(R.id.bottom)
            this.strikeView = view.findViewById<CustomTextView>(R.id.collectbut)

            val collectButton = rootView?.findViewById<View>(R.id.collectbut)
            // onCreateView runs on the UI thread, and runOnUiThread runs the task at once there,
            // so it completes before the view is returned.
            mContext.runOnUiThread(PdfViewerInitTask(this, collectButton))
            return view
        }
    fun renderPageImage(visibleRegionOnly: Boolean): String {
            var markMatched : SignRemark?=null;
            // The remark is used only for this mode: the first sign mark whose 1-based page equals
            // the current page. parseSigns sorts the marks by page.
            if (visibleRegionOnly) {
                for (i in 0..this.signMarks.size-1) {
                    val item = this.signMarks.get(i); if (item.pageNo == this.getPdfInfor().pageIndex + 1) { markMatched = item;
                 break}
                }
            }
            // Opens the file behind the PdfInfo path read-only and renders only the current
            // 0-based page.
            val core = PdfiumCore(mContext);
            val pdfdocfd = mContext.getContentResolver().openFileDescriptor(Uri.fromFile(File(this.getPdfInfor().filepath)), "r");
            val page = this.getPdfInfor().pageIndex;
            val pdfdoc = core.newDocument(pdfdocfd, null);
            core.openPage(pdfdoc, page);
            var width = core.getPageWidthPoint(pdfdoc, page);
            var height = core.getPageHeightPoint(pdfdoc, page);
            var bmpWidth = 0;var bmpHeight = 0;
            // Portrait pages are capped at 720 wide, while landscape and square pages are capped
            // at 1080 high; the other side scales proportionally. A 1224x1584 page gives width
            // 720, ratio 0.5882 and height int(931.76) = 931. A 612x792 page keeps 612x792.
            if (width < height) {
                bmpWidth = Math.min(720, width);
                val ratio = bmpWidth.toDouble() / width.toDouble();
                bmpHeight = (height * ratio).toInt();
            }else {
                bmpHeight = Math.min(1080, height);
                val ratio = bmpHeight.toDouble() / height.toDouble();
                bmpWidth = (width * ratio).toInt();
            }
            var extraSpace = 0;
            var lines = listOf<String>()
            if (markMatched != null) {
                val margin = 20.0f;
                // Text may use the bitmap width less a 20 px margin on each side.
                val maxwidth = bmpWidth.toFloat() - 2f*margin;
                var pnt = Paint();
                pnt.textSize = 14.0f;
                val lns = markMatched.signRemark.split("\n");
                    for (l in lns) {
                        // Each line of the remark is kept whole if it fits, else wrapped.
                        if (pnt.measureText(l)<=maxwidth) {
                            lines += listOf(l);
                        }else {
                            // Wrap the line character by character at the available width
                            var formattedText = StringBuilder();
                            var linewidth = 0f;
                            for (idx in 0..l.length-1) {
                                val ch = l[idx];
                                linewidth += pnt.measureText(ch.toString());
                                // When the running width passes maxwidth, the buffer is emitted
                                // and the overflowing character starts the next line.
                                if (linewidth>maxwidth) {
                                    lines += listOf(formattedText.toString());
                                    formattedText.setLength(0)
                                    linewidth = 0f;
                                }
                                formattedText.append(ch.toString());
                            }
                            lines += listOf(formattedText.toString());
                        }
                    }
                    // Each wrapped line takes a 16 px row plus 2 px, so three lines add 50 px
                    // below the page.
                    extraSpace = lines.size * 16 + 2;
                    bmpHeight += extraSpace
                }
                val bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
                // The page fills the bitmap less the remark strip below it, which stays white.
                bmp.eraseColor(Color.WHITE);
                core.renderPageBitmap(pdfdoc, bmp, page, 0, 0, bmpWidth, bmpHeight - extraSpace, false);
                // Closing the document also closes its file descriptor.
                core.closeDocument(pdfdoc);
                val canvas = Canvas(bmp);
                if (markMatched != null) {
                    val pnt = Paint();
                    pnt.color = Color.rgb(0,161,122)
                    pnt.textSize = 14.0f;
                    pnt.typeface = Typeface.DEFAULT_BOLD;
                    pnt.isAntiAlias = true;
                    // The first baseline sits 2 px below the top of the remark strip, and each
                    // later line is 16 px lower.
                    var ypos = bmp.height.toFloat() - extraSpace + 2;
                    for (l in lines) {
                        // Lines are trimmed and drawn at the 20 px left margin.
                        canvas.drawText(l.trim(), 20.0f, ypos, pnt);
                        ypos += 16.toFloat();
                    }
                }
                val watermark = WatermarkDrawer("示例水印", bmp, canvas);
                watermark();
                // The file name starts with the current time in milliseconds; createTempFile adds
                // a unique suffix before .jpg.
                val imgfile = File.createTempFile(System.currentTimeMillis().toString(), ".jpg", mContext.getApplicationContext().externalCacheDir);
                val stream = FileOutputStream(imgfile);
                // The JPEG is written at quality 100, then the stream is flushed and closed before
                // the path is returned.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                stream.close();
                return imgfile.absolutePath;
            }
    /**
     * Maps each JSON object's "p" to the page number and "memo" to the remark text, with a missing
     * memo becoming empty. The result is sorted by page ascending, and the stable sort keeps marks
     * on the same page in JSON order.
     */
    fun parseSigns(signs: JSONArray): MutableList<SignRemark> {
                var items = mutableListOf<SignRemark>()
                for (i in 0..signs.size-1) {
                    val sign = signs.getJSONObject(i);
                    val item = SignRemark(sign.getIntValue("p"), "")
                    item.signRemark = sign.getString("memo") ?: ""
                    items.add(item)
                }
                if (items.size > 1) {
                    items.sortWith(BoxPdfViewer.PageNoComparator())
                }
                return items
            }

   /**
    * Casts unconditionally, so it may only compare SignRemark values.
    */
   class PageNoComparator<T> : Comparator<T> {
       /**
        * Orders ascending by pageNo.
        */
       override    fun compare(a: T, b: T): Int {
                val a = a as SignRemark
                val b = b as SignRemark
                return a.pageNo.compareTo(b.pageNo)
            }
    }
/**
 * A text view that can draw a grey horizontal line across its full width. setStrikeWith sets the
 * line width, and 0 turns the line off. The context passed in must not be null.
 */
class CustomTextView(context: Context?, attrs: AttributeSet?) : AppCompatTextView(context!!, attrs) {
    private var textPaint: Paint? = null
    var strikeWidth = 0f
        private set

    init {
        // strikeWidth is still 0 here, so the first paint carries no colour or stroke settings.
        initPaint()
    }

    fun initPaint() {
        textPaint = Paint()
        // Colour, antialiasing and stroke width are applied only for a positive width; a width of
        // 0 gets a default paint that onDraw never uses.
        if (strikeWidth > 0) {
            textPaint!!.setColor(Color.rgb(154,154,154))
            textPaint!!.setAntiAlias(true)
            textPaint!!.setStrokeWidth(strikeWidth)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (strikeWidth > 0) {
            val fontMetrics = textPaint!!.fontMetrics
            // Uses the metrics of this paint's default text size, not the view's. With height 40,
            // top -13, bottom 3, ascent -11 and descent 3, y = 50 and the line lands at 25 +
            // (-8)/2 = 21.
            val y = measuredHeight - fontMetrics.bottom - fontMetrics.top
            val center = 2
            val Y = y / center + (fontMetrics.ascent + fontMetrics.descent) / center
            val endX = measuredWidth.toFloat()
            canvas.drawLine(0f, Y, endX, Y, textPaint!!)
        }
    }

    fun setStrikeWith(width: Float) {
        this.strikeWidth = width
        // The paint is rebuilt so the new width and colour take effect; callers invalidate the
        // view to redraw it.
        initPaint()
    }
}
}
