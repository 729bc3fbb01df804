/*
 * Fragment that lets the user pick or type a page number and jumps there through MainActivity.
 * onCreate reads the page count and current page from the arguments, each defaulting to 1.
 * onCreateView builds one label per page for PageListAdapter and marks the current page. The jump
 * button clamps the typed number into 1..maxPage before calling goToPage, and cancel hides the
 * menu fragment.
 */
package app.browser

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.activity.callback.PageListAdapter
import com.ixlano.www.MainActivity
import com.ixlano.www.R
import kotlin.math.max
import kotlin.math.min

class PageJumpFragment: Fragment()
{
    lateinit var mainActivity:MainActivity

    var pageListView:ListView?=null
    var maxPage:Int=1
    var currentPage:Int=1

    var pageAdapter: PageListAdapter?=null

    @JvmField val pageLabels = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            maxPage = it.getInt("maxpage",1)
            currentPage = it.getInt("page",1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity= activity as MainActivity
        val view = inflater.inflate(R.layout.fragment_jumppage, container,false)


        // Appends labels "1" through maxPage, so maxPage 3 gives "1", "2", "3". A maxPage below 1
        // makes the range empty and adds nothing.
        for (i in 1..maxPage) {
            pageLabels.add(i.toString())
        }

        view.findViewById<TextView>(R.id.event_channel_desc).setText("共${maxPage}页")
        val pageno=view.findViewById<EditText>(R.id.pageno)
        pageno.setText(currentPage.toString())

        pageListView = view.findViewById<ListView>(R.id.listview_page_sel)
        pageListView?.setOnItemClickListener(PageItemClickListener(this))

        view.findViewById<View>(R.id.btn_jumppage).setOnClickListener {
            clickedJumppage(it)
        }

        view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            clickedCancel(it)
        }

        pageAdapter = PageListAdapter(mainActivity, R.layout.page_item_sel,pageLabels )
        // The adapter matches the selected page by its label text, so the current page is
        // converted to the same string form as the labels.
        pageAdapter!!.selectedPage = currentPage.toString()
        pageListView?.adapter = pageAdapter
        // min always picks currentPage - 5 here. For page 12 the list starts at row 7, which
        // leaves the current page a few rows below the top.
        pageListView?.setSelection(min(currentPage - 5, currentPage - 1));


        return view
    }
    fun clickedCancel(view: View) {
        mainActivity.hideMenuFragment();
    }
    fun clickedJumppage(view: View) {
        val pageInput=getView()?.findViewById<EditText>(R.id.pageno)
        // If the field is not found, text is null and toString yields "null", which the digit
        // check then rejects.
        val pageno:String=pageInput?.text.toString()
        if(!TextUtils.isDigitsOnly(pageno)){
            return;
        }
       // isDigitsOnly accepts the empty string, and a digit string too long for an Int passes it
       // too. Both give null here and end the jump quietly.
       val requestedPage=pageno.toIntOrNull() ?: return
        // Clamps into 1..maxPage. With maxPage 20, an input of 35 becomes 20 and an input of 0
        // becomes 1.
        val targetPage= max(min(maxPage,requestedPage),1)

        mainActivity.goToPage(targetPage)
    }

}
