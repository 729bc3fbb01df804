/*
 * Binds bookmark items to rows of a list, reusing each inflated row through a holder kept in the
 * view's tag. Every bind sets the title, its left margin and the page number, clears the
 * thumbnail, and picks highlight colours when the row's item equals the selected one. The caller
 * must assign selected before the list first draws, since getView reads it for every row.
 */
package app.jsbridge

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.doc.model.BookmarkItem
import com.ixlano.www.R

class BookmarkAdapter(context: Context, val layoutResId: Int, marks: MutableList<BookmarkItem>) :
    ArrayAdapter<BookmarkItem?>(context, layoutResId, marks) {
    /**
     * Compared by == (equals) against each row's item; reading it before any assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selected: BookmarkItem

    inner class ViewHolder {
        var thumbView: ImageView? = null
        var titleView: TextView? = null
        var pageView: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val item = getItem(position)
        val holder: ViewHolder
        // A row is inflated only when no recycled view is passed in; its child views are stored in
        // the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                .inflate(layoutResId, parent, false)
            holder = ViewHolder()
            holder.titleView = convertView.findViewById<View>(R.id.title) as TextView
            holder.pageView = convertView.findViewById<View>(R.id.pageno) as TextView
            holder.thumbView = convertView.findViewById<View>(R.id.thumb) as ImageView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.titleView!!.text = item!!.title
        val titleParams = holder.titleView!!.layoutParams as RelativeLayout.LayoutParams
        titleParams.leftMargin = item.lefpadding
        holder.titleView!!.layoutParams = titleParams
        holder.pageView!!.text = item.pageno.toString()
        // Cleared on every bind so a recycled row never keeps an image from an earlier item.
        holder.thumbView!!.setImageDrawable(null)
        // Both branches set both colours, so a recycled row that was highlighted goes back to the
        // normal colours.
        if(getItem(position)!! == selected){
            holder.titleView!!.setTextColor(context.resources.getColor(R.color.bookmark_highlight_text, null));
            holder.pageView!!.setTextColor(context.resources.getColor(R.color.bookmark_highlight_text, null));
        }else{
            holder.titleView!!.setTextColor(context.resources.getColor(R.color.bookmark_text_color, null));
            holder.pageView!!.setTextColor(context.resources.getColor(R.color.bookmark_pageno, null));
        }
        return convertView
    }
}
