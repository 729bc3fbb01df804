/*
 * Lists page numbers as strings and highlights the one that matches the selected page. getView
 * reuses rows through a ViewHolder kept in each row's tag. It writes the page text and picks a
 * background colour by comparing the row's string with the stored selection.
 */
package com.ixlano.www.activity

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.ixlano.www.R

class PageAdapter(context: Context, private val resourceId: Int, lst: List<String>) :
    ArrayAdapter<String>(context, resourceId, lst) {
    /**
     * Holds the selected page as text so it can be compared directly with row strings; starts as
     * "0".
     */
    private var _selected = "0"
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val value = getItem(position)
        val viewHolder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(resourceId, parent, false)
            viewHolder = ViewHolder()
            viewHolder.pageno = view.findViewById<View>(R.id.option_page_no2) as TextView
            view.tag = viewHolder
        } else {
            view = convertView
            // Reused rows carry their ViewHolder in the tag, set when the row was first inflated.
            viewHolder = view.tag as ViewHolder
        }
        val txtview =
            view.findViewById<View>(R.id.option_page_no2) as TextView
        txtview.text = value
        viewHolder.pageno!!.text = value
        // API 23 and up use the getColor overload that takes a theme; older levels use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Equality is on the exact string: after setSelected(12), only a row reading "12" gets
            // colorPageno. Every other row is painted white, which also clears colour left on a
            // reused row.
            if (value == _selected) {
                viewHolder.pageno!!.setBackgroundColor(
                    context.resources.getColor(
                        R.color.colorPageno,
                        null
                    )
                )
            } else {
                viewHolder.pageno!!.setBackgroundColor(
                    context.resources.getColor(
                        R.color.white,
                        null
                    )
                )
            }
        } else {
            if (value == _selected) {
                viewHolder.pageno!!.setBackgroundColor(
                    context.resources.getColor(
                        R.color.colorPageno
                    )
                )
            } else {
                viewHolder.pageno!!.setBackgroundColor(
                    context.resources.getColor(
                        R.color.white
                    )
                )
            }
        }
        return view
    }

    /**
     * Only stores the value; rows already on screen keep their colours until getView runs for them
     * again.
     */
    fun setSelected(selected: Int) {
        _selected = selected.toString()
    }

    inner class ViewHolder {
        var pageno: TextView? = null
    }
}
