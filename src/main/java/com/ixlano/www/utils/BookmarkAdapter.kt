/*
 * Binds outline entries to list rows: each title is indented by its item's lefpadding, a bookmark
 * icon appears when the item's page number is in booksigns, and the selected item is drawn in the
 * selected color. setBooksigns and setSelected must both be called before the list is first drawn,
 * because getView dereferences booksigns and reads the lateinit selected. removeBooksign deletes
 * one page number and redraws, so the matching icon disappears.
 */
package com.ixlano.www.utils

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixlano.www.R
import com.ixlano.www.modal.BookMarkItem

// 书签列表辅助类
class BookmarkAdapter(context: Context, private val resourceid: Int, lst:List<BookMarkItem>) : ArrayAdapter<BookMarkItem>(context, resourceid,lst)   {
    private lateinit var selected: BookMarkItem
    /**
     * Page numbers that carry a bookmark; null until setBooksigns is called.
     */
    private var booksigns:List<Int>? = null
    fun getBooksigns(): List<Int>? {
        return booksigns
    }
    fun setBooksigns(booksigns: List<Int>) {
        this.booksigns = booksigns
    }
    /**
     * Removes the page number by value, not by index, so removing 12 from [3, 12] leaves [3]; the
     * list given to setBooksigns must support removal or this call throws.
     */
    public  fun removeBooksign(pageNo:Int){
        (booksigns!! as MutableList<Int>).remove(pageNo)
        super.notifyDataSetChanged()
    }
    public fun setSelected(selected: BookMarkItem) {
        this.selected = selected
    }

    /**
     * Holds a row's views in the row's tag so recycled rows skip the findViewById lookups.
     */
    inner class ViewHolder {
        var name: TextView? = null
        var pageno: TextView? = null
        var booksign: ImageView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View?{
        var convert=convertView
        var holder: ViewHolder
        val item = getItem(position)!!
        if (convert==null) {
            convert = LayoutInflater.from(context).inflate(resourceid, parent, false)
            holder = ViewHolder()
            holder.name = convert.findViewById(R.id.outlinename)!!
            holder.pageno= convert.findViewById(R.id.pageno)!!
            holder.booksign = convert.findViewById(R.id.sign_bookmark)!!
            convert.tag = holder
        } else {
            holder = convert.tag as ViewHolder
        }
        holder.name!!.text=item.title
        // The title must sit in a RelativeLayout or this cast throws; lefpadding is applied as a
        // left margin in pixels.
        var params=holder.name!!.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin=item.lefpadding
        holder.name!!.setLayoutParams(params)
        holder.pageno!!.text=item.pageno.toString()
        val isexist= booksigns!!.contains(item.pageno)//判断当前页面是否有书签
        if (isexist){
            holder.booksign!!.setImageResource(R.drawable.bookmark_sign)
            holder.booksign!!.tag=item.pageno
        } else {
            // Clearing the image is needed because a recycled row may still show the icon from its
            // previous item.
            holder.booksign!!.setImageDrawable(null)
        }
        // From API 23 getColor takes a theme argument; earlier versions use the one-argument form,
        // with the same colors chosen in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Matching uses BookMarkItem equality; a selected row colors both texts with
            // colorSelected, other rows use separate title and page-number colors.
            if (getItem(position)!! == selected) {
                holder.name!!.setTextColor(super.getContext().getResources().getColor(R.color.colorSelected,null))
                holder.pageno!!.setTextColor(super.getContext().getResources().getColor(R.color.colorSelected,null))
            } else {
                holder.name!!.setTextColor(super.getContext().getResources().getColor(R.color.colorTitle,null))
                holder.pageno!!.setTextColor(super.getContext().getResources().getColor(R.color.colorPageno,null))
            }
        } else {
            if (getItem(position)!! == selected) {
                holder.name!!.setTextColor(super.getContext().getResources().getColor(R.color.colorSelected))
                holder.pageno!!.setTextColor(super.getContext().getResources().getColor(R.color.colorSelected))
            } else {
                holder.name!!.setTextColor(super.getContext().getResources().getColor(R.color.colorTitle))
                holder.pageno!!.setTextColor(super.getContext().getResources().getColor(R.color.colorPageno))
            }
        }
        return convert;
    }

}
