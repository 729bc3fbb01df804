/*
 * Fragment that shows the bookmark list, marks the current bookmark as selected and scrolls near
 * it. The caller must fill marks and set currentMark before the view is created. Item clicks go to
 * MarkItemClickListener, and the hide button asks MainActivity to hide its secondary fragment.
 */
package app.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.doc.model.BookmarkItem
import app.jsbridge.BookmarkAdapter
import com.ixlano.www.MainActivity
import com.ixlano.www.R

class MarkListFragment: Fragment()
{
    lateinit var mainActivity:MainActivity

    var listView:ListView?=null
    var markAdapter: BookmarkAdapter?=null
    /**
     * Must be assigned before onCreateView runs, because that method reads it and an unset
     * lateinit throws.
     */
    lateinit var currentMark: BookmarkItem
    @JvmField var marks = mutableListOf<BookmarkItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity= activity as MainActivity
        val view = inflater.inflate(R.layout.fragment_marks, container,false)
        listView=view.findViewById<View>(R.id.marks_list_view) as ListView?
        listView?.setOnItemClickListener(MarkItemClickListener(this))

        view.findViewById<View>(R.id.btn_hide)?.setOnClickListener {
            mainActivity.hideSecondaryFragment()
        }

        markAdapter = BookmarkAdapter(mainActivity, R.layout.channel_item_sel, marks)
        listView?.adapter = markAdapter
        //设置选中的书签
        markAdapter!!.selected = currentMark
        markAdapter!!.notifyDataSetChanged()
        // Scrolls to eight rows past the selected bookmark. For index 3 that is position 11. If
        // currentMark is not in marks, indexOf gives -1, so the position is 7.
        listView!!.smoothScrollToPosition(marks.indexOf(currentMark) + 8);

        return view
    }
}
