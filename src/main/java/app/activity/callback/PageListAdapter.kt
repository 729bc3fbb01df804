/*
 * Shows a list of strings, one per row inflated from the given layout, and marks the row whose
 * text equals selectedPage with the pdf_bg color while every other row gets white.
 */
package app.activity.callback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.ixlano.www.R

class PageListAdapter(context: Context, val layoutResId: Int, lst: List<String>) : ArrayAdapter<String>(context, layoutResId, lst) {
    /**
     * Compared by string equality with each row's item, so it must hold the exact text of a list
     * entry to highlight anything.
     */
    var selectedPage: String = "0"
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var item = getItem(position)
        var holder: ViewHolder
        var item_view: View? = convertView
        // A view handed back by the list already carries its holder in its tag, so only a new row
        // is inflated and tagged.
        item_view?.let {
            holder = convertView?.tag as ViewHolder
        } ?: let {
            item_view = LayoutInflater.from(context).inflate(layoutResId, parent, false)
            holder = ViewHolder()
            holder.label = item_view!!.findViewById(R.id.channel_box)
            item_view?.tag = holder
        }
        item_view!!.findViewById<TextView>(R.id.channel_box).text = item
        holder.label.text = item
        // Both branches set a color because a reused row may still show the highlight of an
        // earlier item; with selectedPage "3", only the row showing "3" gets pdf_bg.
        if (item!! == selectedPage) {
            holder.label.setBackgroundColor(context.resources.getColor(R.color.pdf_bg, null))
        } else {
            holder.label.setBackgroundColor(context.resources.getColor(R.color.white, null))
        }

        return item_view!!
    }

    inner class ViewHolder {
        lateinit var label: TextView
    }
}
