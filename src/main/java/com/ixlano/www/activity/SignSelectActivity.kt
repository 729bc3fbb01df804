/*
 * Edits per-page remarks (SignRemark) for a PDF document. It receives the list in the "marks"
 * extra and the PdfInfo in "params", and it shows the list through a SignListAdapter that holds
 * the same list object. The user types a remark for one selected page, numbered from 1. Every
 * change updates signs, which is kept sorted by pageNo, and then submits a SignSubmitTask on a
 * thread pool. Any move to another page, whether from a list row, the current-page link or the
 * adapter callbacks, first saves the text in the editor. Back or cancel return a copy of the list
 * as "marks" with RESULT_OK.
 */
package com.ixlano.www.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixlano.www.R
import app.doc.model.SignRemark
import app.doc.model.PdfInfo
import app.activity.callback.SignListAdapter
import app.activity.callback.SignSelectItemClickListener
import app.activity.callback.SignSubmitTask
import java.util.Comparator
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SignSelectActivity : AppCompatActivity(), SignListAdapter.OnItemClickListener {
    /**
     * Each saveSignsAsync call submits a new task; the cached pool reuses idle threads or starts
     * new ones, so several saves can run at the same time.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private var signAdapter: SignListAdapter? = null
    private var signListView: ListView? = null
    /**
     * Replaced in onCreate by the list from the "marks" extra; that same object is then handed to
     * SignListAdapter.
     */
    @JvmField var signs: MutableList<SignRemark> = ArrayList()
    /**
     * This is a 1-based page number, matched against SignRemark.pageNo.
     */
    private var selectedPage = 1

    /**
     * Set once in onCreate to pageIndex + 1, and the target of onCurPageClicked.
     */
    private var documentPage = 1 // document 当前页
    fun addMarkSign(view: View) {
        _pdfInfor.pageIndex
    }

    /**
     * The result goes back on the launching intent itself, carrying a snapshot ArrayList of signs.
     */
    fun clickedCancel(view: View) {
        val returnIntent = intent
        returnIntent.putExtra("marks", ArrayList(signs))
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Blank text returns early, so clearing the editor never deletes an existing remark. For
     * example, "ok" typed on page 3 with no page-3 entry adds a new sign and re-sorts the list;
     * the same text on an existing entry saves nothing.
     */
    protected fun saveRemark() {
        val et_sign_remark = findViewById<EditText>(R.id.sign_remark)
        val sign = signs.find { it.pageNo == selectedPage }
        val remark = et_sign_remark.text.toString().trim()
        if (remark == "") return
        if (sign == null) {
            signs.add(SignRemark(selectedPage, remark))
            // sortedWith returns a new list, and clear plus addAll copy it back, so the adapter
            // keeps seeing the same list object.
            val sortedSigns = signs.sortedWith(PageNoComparator())
            signs.clear()
            signs.addAll(sortedSigns)
            signAdapter?.notifyDataSetChanged()
            saveSignsAsync()
        } else if (remark != sign.signRemark) {
            // find returned the element itself, so indexOf locates it and its remark is changed in
            // place.
            signs[signs.indexOf(sign)].signRemark = remark
            signAdapter?.notifyDataSetChanged()
            saveSignsAsync()
        }
    }

    /**
     * retry is passed through to SignSubmitTask, and ordinary saves start at 0.
     */
    fun saveSignsAsync(retry: Int = 0) {
        executor.execute(SignSubmitTask(this, retry))
    }

    /**
     * With saveCheck, the remark typed for the selected page is stored into signs and saved (as
     * saveRemark does) before the editor text is replaced. saveCheck is false only when called
     * from onCreate.
     */
    fun switchPage(pageNo: Int, saveCheck: Boolean) {
        val tv = findViewById<TextView>(R.id.current_page)
        val et = findViewById<EditText>(R.id.sign_remark)
        // 自动保存
        if (saveCheck) saveRemark()
        val sign = signs.find { it.pageNo == pageNo }

        if (sign == null) {
            et.setText("")
        } else {
            et.setText(sign.signRemark)
        }
        // The heading shows the new page number in red, for example "第5页".
        selectedPage = pageNo
        tv.text = Html.fromHtml(
            "编辑备注（第<font color='red'>" + selectedPage + "</font>页）",
            Html.FROM_HTML_MODE_COMPACT
        )
    }

    override fun itemClick(view: View) {
        // The row position comes from the view's tag and must be an Int; it indexes signs, which
        // the adapter shares.
        val position = view.getTag() as Int
        val viewId = view.getId()
        if (viewId == R.id.btn_begin_edit_of_sign) {
            val pageno = signs[position].pageNo
            val tv = findViewById<TextView>(R.id.current_page)
            val et = findViewById<EditText>(R.id.sign_remark)
            // Saves the old page's text first, then behaves like switchPage with saveCheck on.
            saveRemark()
            selectedPage = pageno
            val sign = signs.find { it.pageNo == pageno }
            tv.text = Html.fromHtml(
                "编辑备注（第<font color='red'>" + selectedPage + "</font>页）",
                Html.FROM_HTML_MODE_COMPACT
            )
            if (sign != null) {
                et.setText(sign.signRemark)
            } else {
                et.setText("")
            }
        } else if (viewId == R.id.btn_delete_sign) {
            // The sign is removed from signs and from the adapter, and then the shortened list is
            // saved.
            val sign = signs[position]
            signs.remove(sign)
            signAdapter?.remove(sign)
            signAdapter?.notifyDataSetChanged()
            saveSignsAsync()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //透明状态栏
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_sign_select)
        //android 11以后  适配刘海
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        val bundle = intent.getExtras()
        // This is an unchecked cast: a missing "marks" extra throws here, before any view is set
        // up.
        this.signs = bundle?.get("marks") as MutableList<SignRemark>
        this._pdfInfor = intent.getSerializableExtra("params") as PdfInfo

        signListView = findViewById<ListView>(R.id.sign_select_rv)

        signListView?.setOnItemClickListener(SignSelectItemClickListener(this))

        signAdapter =
            SignListAdapter(this, R.layout.layout_sign_select_list_item, signs)
        signAdapter!!.setOnItemClickListener(this)
        signListView?.adapter = signAdapter

        // pageIndex counts from 0, so pageIndex 4 opens the editor on page 5.
        this.documentPage = _pdfInfor.pageIndex + 1;
        this.selectedPage = _pdfInfor.pageIndex + 1;


        val tv = findViewById<TextView>(R.id.curis_page)
        tv.text =
            Html.fromHtml("<u>文档当前页：" + documentPage + "</u>", Html.FROM_HTML_MODE_COMPACT)

        // No save runs here, because nothing has been typed yet.
        switchPage(documentPage, false)
    }

    fun onCurPageClicked(view: View) {
        switchPage(documentPage, true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back returns the same result as clickedCancel instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val returnIntent = intent
            returnIntent.putExtra("marks", ArrayList(signs))
            setResult(RESULT_OK, returnIntent)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun onSaveButtonClicked(view: View) {
        saveRemark()

    }

    class PageNoComparator : Comparator<SignRemark> {
        override fun compare(o1: SignRemark, o2: SignRemark): Int {
            // Sorts in ascending page order, so pages 5 and 2 become 2 and 5.
            return o1.pageNo.compareTo(o2.pageNo)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0

    }

    /**
     * Set from the "params" extra in onCreate, before documentPage is derived from it.
     */
    lateinit var _pdfInfor: PdfInfo // pdf对象

    /** PdfSignAdapter's delete: the row has left the adapter's list; the list is saved. */
    fun removeSign(sign: SignRemark) {
        // If sign is not in the list, remove does nothing, but a save is still submitted.
        signs.remove(sign)
        saveSignsAsync()
    }

    /** PdfSignAdapter's edit: the editor moves to the sign's page. */
    fun editSign(sign: SignRemark) = switchPage(sign.pageNo, true)
}
