/*
 * Displays a local PDF file with page navigation, an outline dialog, per-page marks with remarks,
 * a feedback form and sharing to QQ and WeChat. onCreate reads the PDFInfor passed in the intent,
 * starts pool-thread requests for the channel table and share texts, and loads the cached and
 * server-side marks before it opens the file. The viewer's load, page-change and tap callbacks
 * then build the outline list, wire up the bottom toolbar, and keep the page label, the current
 * outline entry and the mark icon in step. Marks live in signMarks, and signs holds just their
 * page numbers for the outline adapter. A mark changed in the editor popup is sorted by page and
 * posted to the server, while results from the page picker and the mark list come back through
 * onActivityResult.
 */
package com.ixlano.www.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.ixlano.www.R
import com.ixlano.www.app.IxlaNoApp
import com.ixlano.www.modal.BookMarkItem
import com.ixlano.www.modal.PDFBookSign
import com.ixlano.www.modal.PDFInfor
import com.ixlano.www.utils.AppCache
import com.ixlano.www.utils.BookmarkAdapter
import com.ixlano.www.utils.BoxLogUtil
import com.ixlano.www.utils.BoxUtil
import com.ixlano.www.utils.OkHttpRequestUtils
import com.ixlano.www.utils.QQUiListener
import com.ixlano.www.utils.QQUtil
import com.ixlano.www.utils.WxManagerUtils
import com.shockwave.pdfium.PdfDocument
import com.tencent.tauth.Tencent
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Registers itself as the viewer's load, page-change and tap listener in showpdf, so loadComplete,
 * onPageChanged and onTap run on this activity.
 */
class PDFViewActivity : BoxBaseActivity(), OnLoadCompleteListener, OnPageChangeListener, OnTapListener {
    val Tag = "PDFViewActivity"

    /**
     * 屏幕 PDF view
     */
    private var mPdfView: PDFView? = null
    /**
     * Holds the outline dialog. initDialog builds it once, and it is hidden rather than dismissed
     * so it can be shown again.
     */
    private var mDialog: Dialog? = null
    private var mDialogFeedback: Dialog? = null
    /**
     * Set only in initPopMenus, after the document has loaded; until then the page label updates
     * are skipped.
     */
    private var pageInfo: TextView? = null
    //书签、工具栏
    private var bottomToolBar: LinearLayout? = null
    private var bookMark: ImageButton? = null
    //分享至QQ
    private var mTencent: Tencent? = null
    private var toolbar: Toolbar? = null
    private var bookmarks: ListView? = null
    /**
     * 书签列表
     */
    private val bookmarkList = ArrayList<BookMarkItem>()
    private var bookmarkAdapter: BookmarkAdapter? = null
    /**
     * The outline entry for the page in view. It starts as an empty item at page 0 and is moved by
     * getCurrentOutline and by taps in the outline list.
     */
    private lateinit var currentMark: BookMarkItem

    //反馈表单
    lateinit var _pdfInfor: PDFInfor
    /**
     * Filled on a pool thread in initialSystemSetting, like the share titles and content below it.
     */
    lateinit var _file_domain: String
    private var _baseurl: String? = null
    lateinit var _share_title: String
    lateinit var _share_timeline_title: String// 分享到朋友圈的标题
    lateinit var _sharecontent: String

    /**
     * Set on each options-menu selection before shareWithWeixin runs, and read there to pick the
     * title and the WeChat scene.
     */
    private var _isTimeline = false

    //对话框 输入框组件
    private var feedback: EditText? = null

    //标记、备注
    private var signs: MutableList<Int> = ArrayList()
    private var signMarks: MutableList<PDFBookSign> = ArrayList()
    /**
     * Channel key to value ("v") and to integer type ("t"), both filled from the channel list
     * response.
     */
    private val _chKeysvals = HashMap<String, String>()
    private val _tpKeysvals = HashMap<String, Int>()

    var selectedtype: Int = 0

    var selectedChannel: String = ""

    var channels: JSONArray = JSONArray()

    private var _popWindow: PopupWindow? = null

    private var _popWindowEditor: PopupWindow? = null

    //标记数据缓存
    private var mCache: AppCache? = null
    /**
     * The order of these steps matters: baseapp must be set before initialSystemSetting builds its
     * request URL, currentMark must exist before the viewer callbacks use it, and initDialog
     * creates the adapter that getCurrentOutline checks for.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _pdfInfor = intent.getSerializableExtra("params") as PDFInfor
        var _baseapp = _pdfInfor.baseapp
        // A blank baseapp is replaced with the server's default open API base.
        if (_baseapp.trim().length <= 0) {
            _pdfInfor.baseapp = app.jsbridge.BoxUtil.serverUrl("https://www.service-host.example/bxapiopenv2/open/")
        }
        initialSystemSetting()
        loadSignmarkInfo()

        //确定关键信息
        setContentView(R.layout.pdf_viewer_main)
        val appBarFeedback = findViewById<TextView>(R.id.app_bar_feedback)
        appBarFeedback.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        setActionbar()

        mPdfView = findViewById(R.id.pdfView) as PDFView
        // The maximum zoom comes from the caller's PDFInfor.
        mPdfView!!.setMaxZoom(_pdfInfor.maxzoom.toFloat())
        mPdfView!!.setBackgroundColor(0xFF888888.toInt())

        currentMark = BookMarkItem("", 0)

        mTencent = Tencent.createInstance(QQ_APP_ID, applicationContext)
        initDialog()
        // Opens the file at the page index carried in PDFInfor; loading is asynchronous and ends
        // in loadComplete.
        showpdf(_pdfInfor.filepath, _pdfInfor.pageIndex)
        _baseurl = app.jsbridge.BoxUtil.serverUrl("https://www.service-host.example/")
        /**
         * 标记弹出选项菜单
         */
        initMarksignMenu()
        (applicationContext as IxlaNoApp).activities.add(this)

        initMarksignEditor()
    }

    /**
     * 初始化标记菜单
     */
    private fun initMarksignMenu() {
        // The menu popup is measured once here, so openSignMenus can read its measured height to
        // place it above the mark button.
        var layout = View.inflate(this, R.layout.layout_marksign_menu, null)

        _popWindow = PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        _popWindow?.setOutsideTouchable(true)
        _popWindow?.setTouchable(true)
        _popWindow?.setFocusable(true)

        _popWindow?.contentView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // Returns false so touches still reach the popup's own views.
        _popWindow?.setTouchInterceptor(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return false
            }
        })

        //设置菜单项事件处理
        _popWindow?.contentView?.findViewById<TextView>(R.id.menu_item_mark_list)?.setOnClickListener {
            openSignList()
            _popWindow?.dismiss()
        }

        _popWindow?.contentView?.findViewById<TextView>(R.id.menu_item_append_sign)?.setOnClickListener {
            editMarkSign()
            _popWindow?.dismiss()
        }
    }

    /**
     * 初始化标记备注编辑器
     */
    private fun initMarksignEditor() {
        // Builds the remark editor popup. editMarkSign fills it and sets its content view's tag to
        // the PDFBookSign being edited before showing it.
        var layout = View.inflate(this, R.layout.layout_marksign_editor, null)

        _popWindowEditor = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 不支持外部点击消失
        _popWindowEditor?.setOutsideTouchable(false)
        _popWindowEditor?.setTouchable(true)
        _popWindowEditor?.setFocusable(true)

        _popWindowEditor?.contentView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        _popWindowEditor?.setTouchInterceptor(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return false
            }
        })

        // The page-number row is hidden, so the page always comes from the tag.
        _popWindowEditor?.contentView?.findViewById<LinearLayout>(R.id.line_of_pageno)?.visibility = View.GONE

        //设置备注编辑器事件
        _popWindowEditor?.contentView?.findViewById<TextView>(R.id.btn_ok_addsign)?.setOnClickListener {
            //更新编辑内容
            var signMark = PDFBookSign((_popWindowEditor?.contentView?.tag as PDFBookSign).pageNo, "")
            // Only the page is taken from the tagged sign; the remark is read from the text field,
            // and saveCacheSignmark decides whether to add, replace or ignore.
            var signRemark = _popWindowEditor?.contentView?.findViewById<EditText>(R.id.remark_of_mark_sign)?.text
            signMark.signRemark = signRemark.toString()
            saveCacheSignmark(signMark)
            _popWindowEditor?.dismiss()
        }

        _popWindowEditor?.contentView?.findViewById<TextView>(R.id.btn_cancel_sign)?.setOnClickListener {
            _popWindowEditor?.dismiss()
        }
    }

    /**
     * 初始化基础数据，初始化App，更新频道列表
     */
    private fun initialSystemSetting() {
        // Both tasks run on the shared executor without waiting, so the channel fields and share
        // texts are not ready at once after onCreate returns.
        executor.execute {
            //获取频道列表
            var response = OkHttpRequestUtils.doGet(_pdfInfor.baseapp + "appchannel")
            var responseObj = JSON.parseObject(response)
            // A failed request gives "", which parses to null.
            if ("200" == responseObj?.getString("status")) {
                _chKeysvals.clear()
                _tpKeysvals.clear()
                //多个账套应用查询处理
                var dataObjs = responseObj.getJSONArray("data")
                // Each array entry is cast to JSONObject; its "k" keys both maps. A repeated key
                // keeps the last entry's values.
                for (obj in dataObjs) {
                    obj as JSONObject
                    var key = obj.getString("k")
                    var value = obj.getString("v")
                    _chKeysvals.put(key, value)
                    _tpKeysvals.put(key, obj.getIntValue("t"))
                }
                //命令前缀
                _pdfInfor.channelkey = _chKeysvals.get(_pdfInfor.channel)
                _pdfInfor.channeltp = _tpKeysvals.get(_pdfInfor.channel) ?: 0

                // The QQ listener is created only after a "200" response, so until then
                // qqUiListener stays null.
                qqUiListener = QQUiListener(applicationContext, _pdfInfor, null)
            }
        }

        executor.execute {
            _file_domain = BoxUtil.getSyssettingValue(applicationContext, "domain")
            // Replaces the domain prefix in the cache key with "temp/". For example, with a domain
            // of "d/" and a key of "d/x.pdf" the result is "temp/x.pdf"; WeChat shares send this
            // path.
            _pdfInfor.relativepath = _pdfInfor.filecachekey.replace(_file_domain, "temp/")

            _share_timeline_title = BoxUtil.getSyssettingValue(applicationContext, "wxtimeline")
            _sharecontent = BoxUtil.getSyssettingValue(applicationContext, "share")
            // 标题处理
            if (_pdfInfor.filename.trim().length == 0) {
                _share_title = BoxUtil.getSyssettingValue(applicationContext, "sharetitle")
            } else {
                _share_title = _pdfInfor.filename
            }
        }
    }

    private fun setActionbar() {
        val top_toolbar = findViewById(R.id.top_toolbar) as Toolbar
        setSupportActionBar(top_toolbar)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(_pdfInfor.filename)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        // Home closes the viewer; the other ids choose QQ, WeChat friend or WeChat timeline
        // sharing.
        if (id == android.R.id.home) {
            finish()
        }

        if (id == R.id.action_settings) {
            shareWithQQ()
        }

        // Assigned for every item, so any other selection resets it to false.
        _isTimeline = id == R.id.action_weixin_circle

        if (id == R.id.action_weixin || id == R.id.action_weixin_circle) {
            shareWithWeixin()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * 菜单图片显示
     */
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        // Reflection turns on icons in the overflow menu; the call is made only when the menu's
        // class is MenuBuilder, and any failure just prints the stack trace.
        if (menu.javaClass.simpleName.equals("MenuBuilder", ignoreCase = true)) {
            try {
                val method = menu.javaClass.getDeclaredMethod("setOptionalIconsVisible", java.lang.Boolean.TYPE)
                method.isAccessible = true
                method.invoke(menu, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Called from loadComplete after the outline list is built, so the outline button is wired
     * only when the document has entries. Otherwise it just gets a different icon.
     */
    private fun initPopMenus() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        bottomToolBar = findViewById(R.id.navtool_view) as LinearLayout?
        if (bottomToolBar != null) {

            if (bookmarkList.size > 0) {
                val navimenu = findViewById<View>(R.id.navigation_openmenu)
                navimenu.setOnClickListener(View.OnClickListener { showOutlines() })
            } else {
                val navimenu = findViewById(R.id.navigation_openmenu) as ImageButton
                navimenu.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_white_24dp, null))
            }

            val appBarFeedback = findViewById<View>(R.id.app_bar_feedback)

            appBarFeedback.setOnClickListener { showFeedbackForm() }
            // 设置跳转页面事件
            val menuInPage = findViewById<View>(R.id.navigation_pageno)
            menuInPage.setOnClickListener { selectPage() }

            bookMark = findViewById(R.id.menu_bookmark) as ImageButton
            bookMark!!.setOnClickListener {
                openSignMenus()
            }
            // The mark button's click shows the custom popup from openSignMenus; it is also
            // registered for a context menu.
            registerForContextMenu(bookMark)

            pageInfo = bottomToolBar!!.findViewById<TextView>(R.id.navigation_pageno)
        }
    }

    /**
     * The dialog is sized to the full display width and to the display height less the top of the
     * visible frame.
     */
    private fun initDialog() {
        mDialog = Dialog(this, R.style.popupDialog)
        //define the layout
        mDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog?.setContentView(R.layout.pop_bookmark_list)
        mDialog?.setCanceledOnTouchOutside(false)
        //define LayoutParams
        val layoutParams = mDialog?.window?.attributes
        //get window's dm
        val dm = DisplayMetrics()
        //get parent window's dm
        windowManager.defaultDisplay.getMetrics(dm)
        // Rect for the frame of the screen.
        val rect = Rect()
        // Rect for the visible anchor in current screen
        mDialog?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        //set parent window's wid/wei for the popWindow's dialog
        layoutParams?.height = dm.heightPixels - rect.top
        layoutParams?.width = dm.widthPixels
        //bind the listener for the close button
        toolbar = mDialog?.findViewById<Toolbar>(R.id.toolbar)
        // Tapping the toolbar hides the dialog and restores the window alpha to fully opaque.
        toolbar?.setOnClickListener {
            backgroundAlpha(1f)
            mDialog?.hide()
        }

        //init the listview of popwindow
        bookmarks = mDialog?.findViewById<ListView>(R.id.bookmarks)
        // Outline entries store 1-based pages, while jumpTo takes a 0-based index, hence the minus
        // one.
        bookmarks?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item =  bookmarkList[position]
            mPdfView?.jumpTo(item.pageno - 1)
            backgroundAlpha(1f)
            currentMark = item
            mDialog?.hide()
        }
        bookmarkAdapter = BookmarkAdapter(this,R.layout.list_item,bookmarkList)
        bookmarks?.adapter = bookmarkAdapter
    }

    /**
     * Scrolls a few rows past the current entry before showing the dialog. For example, an entry
     * at index 4 scrolls toward row 12, and an entry not in the list (indexOf -1) scrolls toward
     * row 7.
     */
    private fun showOutlines() {
        if (mDialog == null)
            initDialog()
        bookmarks!!.smoothScrollToPosition(bookmarkList.indexOf(currentMark) + 8)
        bookmarkAdapter!!.setSelected(currentMark)
        bookmarkAdapter!!.setBooksigns(signs)
        bookmarkAdapter!!.notifyDataSetChanged()
        mDialog!!.show()

    }

    /**
     * 输入页码跳转事件
     */
    private fun selectPage() {
        // The picker gets a 1-based current page and the page count; its answer returns through
        // onActivityResult under PAGE_CHANGE_REQUEST.
        var selectPageIntent = Intent(this, PageSelectActivity::class.java);
        selectPageIntent.putExtra("maxpage", _pdfInfor.maxPages)
        selectPageIntent.putExtra("page", _pdfInfor.pageIndex + 1)
        startActivityForResult(selectPageIntent, PAGE_CHANGE_REQUEST)
    }

    private fun showFeedbackForm() {
        var showFeedbackFormIntent = Intent(this, FeedbackActivity::class.java);
        showFeedbackFormIntent.putExtra("params",_pdfInfor)
        startActivity(showFeedbackFormIntent)
    }

    /**
     * pageNumber is a 0-based index. Load, page change and tap events come back to this activity.
     */
    fun showpdf(filepath: String, pageNumber: Int) {
        mPdfView!!.fromFile(File(filepath))
                .defaultPage(pageNumber)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .onPageChange(this)
                .onTap(this)
                .spacing(3)// in dp
                .load();
    }

    /**
     * Places the popup above the mark button, 4 px higher than its measured height. For example, a
     * button at y 1800 and a 300 px menu give y 1496.
     */
    private fun openSignMenus() {
        var popupXOffset = 0
        var popupYOffset = 0

        var anchorLoc = IntArray(2)
        // 得到宿主控件窗体位置偏移
        bookMark?.getLocationOnScreen(anchorLoc)
        var popView = _popWindow?.contentView

        if (_popWindow != null) {
            //计算弹出式菜单的纵向偏移位置
            var paddingh = popView!!.measuredHeight
            popupYOffset += anchorLoc[1] - paddingh - 4
            // 计算出弹出式菜单的横向偏移位置
            popupXOffset += anchorLoc[0]
            // 显示弹出式菜单，一定要使用showAtLocation()方法，否则无法自由控制弹出式菜单的位置
            _popWindow?.showAtLocation(bookMark, Gravity.TOP, popupXOffset, popupYOffset)
        }
    }

    /**
     * Walks the outline depth-first, adding each entry before its children. sep gains one "-" per
     * level, so the indent is the depth times dip2px(12f); pageIdx is 0-based and is stored as a
     * 1-based page.
     */
    private fun listBookmarksTree(tree: List<PdfDocument.Bookmark>, sep: String) {
        var leftpadding: Int
        var pageno: Int
        var title: String
        for (b in tree) {
            title = b.title
            pageno = b.pageIdx.toInt() + 1

            val item = BookMarkItem(title, pageno)
            leftpadding = sep.length * dip2px(12f)
            item.lefpadding = leftpadding
            bookmarkList.add(item)
            if (b.hasChildren()) {
                listBookmarksTree(b.children, "$sep-")
            }
        }
    }

    /**
     * Stores the page index in PDFInfor, which refreshSignButtonIcon and the page picker read, and
     * then moves currentMark.
     */
    private fun getCurrentOutline(pageIndex: Int) {
        _pdfInfor.pageIndex = pageIndex
        var flag = 0
        var pageno = pageIndex + 1

        if (bookmarkAdapter != null) {
            // Moving forward picks the entry just before the first one past the page. With pages
            // [1, 5, 9], a mark on 1 and page 7, the first entry past 7 is index 2, so page 5 is
            // chosen. If no entry is past the page, currentMark stays as it is.
            if (currentMark.pageno < pageno) {
                for (i in 0..bookmarkList.size - 1) {
                    if (bookmarkList[i].pageno > pageno) {
                        flag = if (i > 0) i - 1 else 0
                        currentMark = bookmarkList[flag]
                        bookmarkAdapter!!.setSelected(currentMark)
                        break
                    }
                }
            } else {
                // Otherwise the list is scanned from the end for the last entry at or before the
                // page. With a mark on page 9 and page 3, that is page 1.
                for (i in bookmarkList.size - 1 downTo 0) {
                    if (bookmarkList[i].pageno <= pageno) {
                        currentMark = bookmarkList[i]
                        break
                    }
                }
            }
        }
    }

    fun backgroundAlpha(bgAlpha: Float) {
        val lp = window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        window.attributes = lp
    }

    /**
     * Multiplies by density and by 2, then adds 0.5 to round. For example, 12f at density 2.0
     * gives 48.5, which becomes 48.
     */
    fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        return (dpValue * scale * 2.0f + 0.5f).toInt()
    }

    /**
     * Open dialogs are dismissed before the activity is destroyed, and the activity is then
     * removed from the app's activity list.
     */
    override fun onDestroy() {
        if (mDialog != null && mDialog!!.isShowing) {
            mDialog!!.dismiss()
        }
        if (mDialogFeedback != null && mDialogFeedback!!.isShowing) {
            mDialogFeedback!!.dismiss()
        }
        super.onDestroy()
        (applicationContext as IxlaNoApp).activities.remove(this)
    }

    private var showToolbar = true
    /**
     * Each touch-down that reaches the activity toggles the bottom toolbar. It shares showToolbar
     * with onTap but, unlike onTap, leaves the action bar alone.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {


        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (showToolbar) {
                    this.bottomToolBar!!.animate()
                            .translationY(bottomToolBar!!.height.toFloat())
                            .setInterpolator(AccelerateInterpolator(2f));
                } else {
                    this.bottomToolBar!!.animate()
                            .translationY(0f)
                            .setInterpolator(AccelerateInterpolator(2f));
                }
                showToolbar = !showToolbar
            }
        }
        return true
    }

    /**
     * Runs once the file has loaded. The outline must be listed before initPopMenus, which checks
     * whether it is empty, and initPopMenus sets pageInfo, so the label code runs after it.
     */
    override fun loadComplete(nbPages: Int) {
        val tableOfContents = mPdfView!!.tableOfContents
        listBookmarksTree(tableOfContents, "-")

        initPopMenus()

        if (pageInfo != null) {
            _pdfInfor.maxPages = nbPages
            // On Android N and later the current page number is underlined through HTML; older
            // versions show plain text such as "3 / 120".
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pageInfo!!.text = Html.fromHtml("<u>" + (_pdfInfor.pageIndex + 1) + "</u> / " + nbPages, Html.FROM_HTML_MODE_LEGACY)
            } else {
                pageInfo!!.text = (_pdfInfor.pageIndex + 1).toString() + " / " + nbPages
            }
        }
    }

    /**
     * getCurrentOutline runs first because it updates pageIndex, which refreshSignButtonIcon
     * reads.
     */
    override fun onPageChanged(page: Int, pageCount: Int) {
        //现在页码
        getCurrentOutline(page)
        if (pageInfo != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pageInfo!!.text = Html.fromHtml("<u>" + (page + 1) + "</u> / " + pageCount, Html.FROM_HTML_MODE_LEGACY)
            } else {
                pageInfo!!.text = (page + 1).toString() + " / " + pageCount
            }
        }

        refreshSignButtonIcon()
    }

    /**
     * Hides the bottom toolbar by sliding it down its own height and hides the action bar, or
     * brings both back; showToolbar records which state is current.
     */
    override fun onTap(e: MotionEvent): Boolean {
        if (showToolbar) {
            bottomToolBar!!.animate()
                    .translationY(bottomToolBar!!.height.toFloat())
                    .setInterpolator(AccelerateInterpolator(2f));
            supportActionBar!!.hide()
        } else {
            bottomToolBar!!.animate()
                    .translationY(0f)
                    .setInterpolator(AccelerateInterpolator(2f));
            supportActionBar!!.show()
        }
        showToolbar = !showToolbar

        return true
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 分享 QQ 处理
     */
    //QQ分享处理对象
    private var qqUiListener: QQUiListener? = null

    /**
     * Builds the target URL in two steps. First the channel path and cache key are URL-encoded as
     * one value, so "a?furl=b/c" becomes "a%3Ffurl%3Db%2Fc". That value is then appended as the
     * target parameter of the bridge page.
     */
    private fun shareWithQQ() {
        if (QQUtil.isQQClientAvailable(baseContext)) {
            val params = Bundle();
            params.putInt("req_type", 1)
            params.putString("title", _share_title)// 标题
            params.putString("summary", _sharecontent)// 摘要

            try {
                var sharetoQQUrl = _pdfInfor.channel + "?furl=" + _pdfInfor.filecachekey;
                sharetoQQUrl = URLEncoder.encode(sharetoQQUrl, "UTF-8")
                sharetoQQUrl = _baseurl + "ixlano_bridge.html?sender=" + _pdfInfor.userid + "&from=wx&target=" + sharetoQQUrl;


                params.putString("targetUrl", sharetoQQUrl)// 内容地址
                params.putString("imageUrl", _baseurl + "img/logo.png")// 网络图片地址　
                params.putString("appName", BoxUtil.getAppName(applicationContext))// 应用名称
                mTencent!!.shareToQQ(this, params, qqUiListener)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        } else {
            Toast.makeText(baseContext, "您还没有安装QQ。", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 微信分享处理
     */
    private fun shareWithWeixin() {
        // Runs on a pool thread because the share icon is downloaded first, and the share only
        // goes ahead once the icon arrives.
        executor.execute {
            try {
                // 处理参数，给微信分享
                val bookIconUrl = _baseurl + BoxUtil.BOX_SHARE_ICON
                // 获取服务器及网络上的图片
                var book_icon = OkHttpRequestUtils.doGetBitmap(bookIconUrl)
                if (book_icon == null) {
                    // Without the icon (no network, no image) nothing is shared.
                    runOnUiThread { Toast.makeText(this, "分享图标获取失败，请重试", Toast.LENGTH_SHORT).show() }
                    return@execute
                }
                // The WeChat target carries the data id and the relative path, not the cache key
                // used for QQ.
                var sharetoWxUrl = _pdfInfor.channel + "?id=" + _pdfInfor.dataid + "&furl=" + _pdfInfor.relativepath;
                sharetoWxUrl = URLEncoder.encode(sharetoWxUrl, "UTF-8")
                sharetoWxUrl = _baseurl + "ixlano_bridge.html?sender=" + _pdfInfor.userid + "&from=wx&target=" + sharetoWxUrl;
                // 调用微信分享
                var shareTitle = if (_isTimeline) _share_timeline_title else _share_title

                var shareChannel = if (_isTimeline) WxManagerUtils.WECHAT_TIMELINE else WxManagerUtils.WECHAT_FRIEND;

                WxManagerUtils.WxUrlShare(sharetoWxUrl, shareTitle, _sharecontent, book_icon, shareChannel, this)
                // 用户分享日志
                BoxLogUtil.sendlog(applicationContext, _pdfInfor, if (_isTimeline) BoxLogUtil.TIMELINE_LOG_TEXT else BoxLogUtil.TIMESENCE_LOG_TEXT)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 根据 QQ 分享返回结果进行处理
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed to the QQ SDK first, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data)
        if (mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqUiListener);
        }
        if (requestCode == PAGE_CHANGE_REQUEST && resultCode == RESULT_OK) {
            // The picker returns a 1-based page, and it defaults to 1 when the extra is missing.
            var pageno: Int? = data?.getIntExtra("pageno", 1)
            mPdfView?.jumpTo(pageno!! - 1)
        }
        // The mark list may return a page to jump to (-1 when absent, so no jump) and a
        // replacement list of marks. signs and the button icon are rebuilt from that list.
        if (requestCode == SIGN_MARK_EDITOR_REQUEST && resultCode == RESULT_OK && data != null) {
            var pageno = data.getIntExtra("pageno", -1)
            if (pageno > 0)
                mPdfView?.jumpTo(pageno - 1)
            if (data.extras?.containsKey("marks")!!) {
                signMarks = data.extras?.get("marks") as MutableList<PDFBookSign>
                updateListSigns()
                refreshSignButtonIcon()
            }
        }
    }

    companion object {
        //页码变更请求
        const val PAGE_CHANGE_REQUEST = 220
        /**
         * Request code for SignSelectActivity, matched in onActivityResult.
         */
        const val SIGN_MARK_EDITOR_REQUEST = 221

        private val QQ_APP_ID = "YOUR_QQ_APP_ID"

        //标记缓存key值
        private val BOOKMARK_SIGN_KEY = "BookMarks_PDF"

        //标记保存失败后的重试次数
        private val SAVE_RETRY_TIMES = 3
    }

    //弹出书签内容列表
    private fun openSignList() {
        // Sends a copy of the marks as an ArrayList along with PDFInfor; the edited list comes
        // back in the "marks" extra.
        var signMarksEditorIntent = Intent(this, SignSelectActivity::class.java)
        var newSigns = signMarks.toMutableList()
        signMarksEditorIntent.putExtra("marks", ArrayList(newSigns))
        signMarksEditorIntent.putExtra("params", _pdfInfor)
        startActivityForResult(signMarksEditorIntent, SIGN_MARK_EDITOR_REQUEST)
    }



    /**
     * 正在查看页面是否添加了标记，
     * 是否有对应内容备注
     */
    private fun editMarkSign() {
        // The editor works on the page in view, 1-based. The page field only shows it as a hint,
        // and from Android O it is also made not focusable.
        var pageno = _pdfInfor.pageIndex + 1
        _popWindowEditor?.contentView?.findViewById<EditText>(R.id.pageno_in_mark_sign)?.setHint(pageno.toString())
        _popWindowEditor?.contentView?.findViewById<EditText>(R.id.pageno_in_mark_sign)?.setBackgroundResource(R.color.colorLine)
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            _popWindowEditor?.contentView?.findViewById<EditText>(R.id.pageno_in_mark_sign)?.focusable = View.NOT_FOCUSABLE

        // Reuses an existing mark for this page, with its remark, or tags a new empty one that the
        // OK button fills in.
        var existSign = signMarks.find {
            it.pageNo == pageno
        }

        if (existSign != null) {
            _popWindowEditor?.contentView?.tag = existSign
            _popWindowEditor?.contentView?.findViewById<EditText>(R.id.remark_of_mark_sign)?.setText(existSign.signRemark)
        } else {
            _popWindowEditor?.contentView?.tag = PDFBookSign(pageno, "")
            _popWindowEditor?.contentView?.findViewById<EditText>(R.id.remark_of_mark_sign)?.setText("")
        }
        // Lets the keyboard appear and resize the window, so the bottom-anchored editor stays
        // visible above it.
        _popWindowEditor?.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        _popWindowEditor?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE


        _popWindowEditor?.showAtLocation(findViewById<View>(R.id.pdfView), Gravity.BOTTOM, 0, 0)
    }

    /**
     * 初始化/更新标记按钮样式
     */
    private fun refreshSignButtonIcon() {
        // The icon shows whether the page in view has a mark in signMarks.
        var currentPage = _pdfInfor.pageIndex + 1
        if (getExistSign(PDFBookSign(currentPage, "")) == null) {
            bookMark?.setImageResource(R.drawable.ic_bookmark_add_black_24dp)
        } else {
            bookMark?.setImageResource(R.drawable.ic_bookmark_added_24dp)
        }
    }

    /**
     * 更新标记缓存
     * 转化为本地缓存
     */
    fun updateListSigns() {
        this.signs = ArrayList()
        for (i in 0 until signMarks.size)
            signs.add(signMarks.get(i).pageNo)
    }

    /**
     * 标记是否已添加
     */
    private fun hasSigned(sign: PDFBookSign): Boolean {
        val len = signMarks.size
        if (len > 0) {
            var i = 0
            do {
                if (signMarks.get(i).pageNo == sign.pageNo)
                    return true
                ++i
            } while (i < len)
        }
        if (signs.size > 0) {
            return signs.contains(sign.pageNo)
        }
        return false
    }

    /**
     * 查找页码是否有标记
     */
    private fun getExistSign(sign: PDFBookSign): PDFBookSign? {
        // Linear search by page number only; the remark is ignored, and the first match is
        // returned, or null if none.
        var exists: PDFBookSign? = null
        val len = signMarks.size
        if (len > 0) {
            var i = 0
            do {
                var temp = signMarks.get(i)
                if (temp.pageNo == sign.pageNo) {
                    exists = temp
                    break
                }
                ++i
            } while (i < len)
        }
        return exists
    }

    /**
     * 存储标记，存在的替换，不存在的增加
     */
    private fun saveCacheSignmark(sign: PDFBookSign) {
        // Adds a new mark, replaces one with a different remark at the same position, or returns
        // early when the remark is unchanged, so nothing is saved then. The list is kept sorted by
        // page before it is sent.
        var existSign = getExistSign(sign);
        if (existSign == null) {
            signMarks.add(sign)
            updateListSigns()
            Toast.makeText(this, "书签已添加", Toast.LENGTH_SHORT).show()
        } else if (existSign.signRemark == sign.signRemark) {
            //相同情况 返回
            return
        } else {
            //备注变更
            var position = signMarks.indexOf(existSign)
            signMarks.remove(existSign)
            signMarks.add(position, sign)
        }
        if (signMarks.size > 1)
            signMarks.sortBy { it.pageNo }

        saveSignmarkInfo();

        refreshSignButtonIcon()

        updateListSigns()
    }

    /**
     * 移除页码
     */
    private fun removeSignmark(sign: PDFBookSign) {
        // Matches by page number, and saves only when a mark was actually removed.
        var pdfBookSign = signMarks.find { it.pageNo == sign.pageNo }
        if (pdfBookSign != null) {
            signMarks.remove(pdfBookSign)
            Toast.makeText(this, "书签已取消", Toast.LENGTH_SHORT).show()
            saveSignmarkInfo()
        }
    }

    /**
     * 标记信息保存；失败时重试，至多 SAVE_RETRY_TIMES 次
     */
    private fun saveSignmarkInfo(retry: Int = 0) {
        // Each attempt runs as its own executor task. A non-"200" status or any exception
        // schedules the next one with retry + 1, which stops after SAVE_RETRY_TIMES retries, so
        // there are at most four requests.
        executor.execute {

            var params = HashMap<String, Any>()
            // A positive channel type is sent as datatype; otherwise the channel name goes
            // Base64-encoded as "ch".
            if (_pdfInfor.channeltp > 0) {
                params.put("datatype", _pdfInfor.channeltp)
            } else {
                params.put("ch", Base64.encodeToString(_pdfInfor.channel.toByteArray(), Base64.DEFAULT))
            }
            params.put("customerid", _pdfInfor.userid)
            params.put("dataid", _pdfInfor.dataid)

            // 列表数据转化为 Base64 字符串
            var markAsSerializableString = format2Str()
            params.put("content", markAsSerializableString)

            var localuserInfo = BoxUtil.getUserInfo(applicationContext);
            var headers = HashMap<String, String>()
            headers.put("tokenstr", localuserInfo.getString("token"))
            var jsonString = params.toString()

            var response = OkHttpRequestUtils.doPost(app.jsbridge.BoxUtil.serverUrl("https://www.service-host.example/bxapiopenv2/open/pdfmark/save"), headers, jsonString)
            try {
                var jsonResponse = JSONObject.parseObject(response)
                if ("200" != jsonResponse.getString("status")) {
                    //保存失败，重试机制
                    if (retry < SAVE_RETRY_TIMES) saveSignmarkInfo(retry + 1)
                }
            } catch (e: Exception) {
                if (retry < SAVE_RETRY_TIMES) saveSignmarkInfo(retry + 1)
                e.printStackTrace()
            }
        }
    }

    /**
     * 读取标记信息：先读取本地缓存，再从服务端加载
     */
    private fun loadSignmarkInfo() {
        // Cached page numbers, stored per file path, are merged into signs and signMarks with
        // empty remarks, skipping pages already present. The cache entry is then removed, so it is
        // read only once.
        signs = ArrayList<Int>()
        mCache = AppCache.get(this)
        var syncmarks = mCache!!.getAsJSONArray(BOOKMARK_SIGN_KEY + _pdfInfor.filepath)
        if (syncmarks != null) {
            for (markobj in syncmarks) {
                var mark = markobj as Int
                signs.add(mark)
                if (signMarks.none { it.pageNo == mark }) {
                    signMarks.add(PDFBookSign(mark, ""))
                }
            }
            mCache!!.remove(BOOKMARK_SIGN_KEY + _pdfInfor.filepath)
        }


        // The server result replaces signMarks, or empties it on a non-200 status. The request runs
        // on a pool thread; the marks and views change on the main thread. An empty response
        // leaves the cached marks in place.
        executor.execute {
            //为了多账套处理，ch 应该是一个Base64格式
            var customerid = _pdfInfor.userid
            // The channel becomes a path segment, so it is encoded URL-safe and without line
            // breaks.
            var databaseid = Base64.encodeToString(_pdfInfor.channel.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
            var dataid = _pdfInfor.dataid

            var comm = app.jsbridge.BoxUtil.serverUrl("https://www.service-host.example/bxapiopenv2/open/pdfmark/") + customerid + "/" + databaseid + "/" + dataid

            var response = OkHttpRequestUtils.doGet(comm)

            try {
                if (response != "") {
                    var responseObj = JSONObject.parseObject(response)
                    if ("200" == responseObj.getString("status")) {
                        var dataObjs = responseObj.getJSONArray("data")
                        val signMarkRemark = format2list(dataObjs)
                        runOnUiThread { signMarks = signMarkRemark }
                    } else {
                        runOnUiThread { signMarks = ArrayList() }
                    }

                    runOnUiThread {
                        refreshSignButtonIcon()
                        updateListSigns()
                    }
                }
            } catch (e: Exception) {
                Log.println(Log.ERROR, Tag, "书签数据读取失败!")
            }
        }
    }

    /**
     * The built text is Base64-encoded with DEFAULT flags, which can insert line breaks.
     */
    private fun format2Str(): String {
        var resultJSONString = StringBuilder()
        resultJSONString.append("[")
        for (i in 0 until signMarks.size) {
            var signmark = signMarks.get(i)
            if (signmark.signRemark == "") {
                // Builds a Base64-encoded text like [{p: 3},{p: 7, memo: "note"}]. Items with an
                // empty remark have no memo key, and the remark is a quoted, escaped JSON string.
                resultJSONString.append("{p: " + signmark.pageNo + "}")
            } else {
                resultJSONString.append("{p: " + signmark.pageNo + ", memo: " + JSON.toJSONString(signmark.signRemark) + "}")
            }

            if (i < signMarks.size - 1)
                resultJSONString.append(",")
        }
        resultJSONString.append("]")

        var markAsString = Base64.encodeToString(resultJSONString.toString().toByteArray(), Base64.DEFAULT)
        return markAsString
    }

    /**
     * 格式如 [{p:1, memo:...},{p:2, memo:...}]
     */
    private fun format2list(arr: JSONArray): MutableList<PDFBookSign> {
        // A missing memo becomes an empty remark, and fastjson's getIntValue gives 0 for a missing
        // "p". The result is sorted by page, like the list saveCacheSignmark keeps.
        val resultSignList = ArrayList<PDFBookSign>()
        for (i in 0 until arr.size) {
            var jobj = arr.getJSONObject(i)
            var memo = jobj.getString("memo") ?: ""
            var newSignMark = PDFBookSign(jobj.getIntValue("p"), "")
            newSignMark.signRemark = memo
            resultSignList.add((newSignMark))
        }
        if (resultSignList.size > 1)
            resultSignList.sortBy { it.pageNo }
        return resultSignList
    }
}
