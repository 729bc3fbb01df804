/*
 * Presents a page picker: it fills pages with the strings 1 to maxpage from the launching intent,
 * shows them in a list with the current page marked, and lets the user type a page number. A typed
 * page is validated, clamped and passed to finishWithPage, which returns it to the caller as the
 * pageno extra with RESULT_OK.
 */
package com.ixlano.www.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.activity.callback.PageListAdapter
import app.activity.callback.PageSelectItemClickListener
import com.ixlano.www.R

class PageSelectActivity : AppCompatActivity() {
    companion object {
        const val BASE_ZERO = 0b0
    }
    private var listView: ListView? = null
    private var adapter: PageListAdapter? = null
    private var maxPage: Int = 1
    private var currentPage: Int = 1
    /**
     * Filled once in onCreate and passed by reference to the adapter; JvmField exposes it as a
     * plain public field to Java callers.
     */
    @JvmField val pages: MutableList<String> = mutableListOf()

    fun clickedCancel(view: View) {
        finish()
    }

    fun clickedJumppage(view: View) {
        val pageNo:String = findViewById<EditText>(R.id.editText).text.toString()
        // isDigitsOnly is true for an empty string, so the explicit empty check is what rejects
        // blank input; signs such as a minus are rejected too, and rejected input leaves the
        // screen open.
        if(pageNo.isEmpty() || !TextUtils.isDigitsOnly(pageNo)) return

        // Clamps to 1..maxPage. With maxPage 10, input 0 becomes 1 and input 25 becomes 10; digits
        // beyond Int's range also become 10.
        val page:Int = Math.max(Math.min(maxPage, pageNo.toIntOrNull() ?: maxPage), 1)
        finishWithPage(page.toString())
    }

    fun finishWithPage(page:String) {
        val intent: Intent = getIntent()
        // page must be a decimal integer string or toInt throws; the launching intent is reused,
        // so its maxpage and page extras travel back as well.
        intent.putExtra("pageno", page.toInt())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Delete is reported as unhandled without passing it to the superclass.
            KeyEvent.KEYCODE_DEL -> { false }
            else-> super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_page_select)

        val intent:Intent = getIntent()
        maxPage = intent.getIntExtra("maxpage", 1)
        currentPage = intent.getIntExtra("page", 1)
        // A maxpage below 1 gives an empty range and an empty list.
        for (n in 1..maxPage) {
            pages.add(n.toString())
        }
        findViewById<TextView>(R.id.maxPageView).setText(StringBuilder().append('共').append(maxPage).append('页').toString())
        findViewById<EditText>(R.id.editText).setText(currentPage.toString())

        listView = findViewById(R.id.listView)
        listView?.setOnItemClickListener(PageSelectItemClickListener(this))
        adapter = PageListAdapter(this, R.layout.channel_list_item, pages)
        adapter!!.selectedPage = currentPage.toString()
        listView?.adapter = adapter
        // The minimum is always currentPage - 5, so the list scrolls to put the current page five
        // rows below the top; page 12 selects index 7, the row for page 8.
        listView?.setSelection(Math.min(currentPage - 5, currentPage - 1))
    }
}
