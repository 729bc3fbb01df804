/*
 * Lists PDF bookmarks with their page number, note, icon and edit and delete buttons. getView
 * fills a SignListItemViewHolder kept in the row's tag and tags both buttons with the row
 * position. It routes their clicks to this adapter's onClick, which forwards them to mListener
 * when one is set. The listener can read the position from the clicked button's tag and call
 * editSign or removeSign. Both look the bookmark up in the list given to the constructor and hand
 * it to the hosting SignSelectActivity.
 */
package com.ixlano.www.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ixlano.www.R
import com.ixlano.www.modal.PDFBookSign

class PdfSignAdapter(context: Context, private val resourceid: Int, lst: List<PDFBookSign>) :
    ArrayAdapter<PDFBookSign>(context, resourceid, lst), View.OnClickListener {
    /**
     * When null, button clicks are ignored.
     */
    var mListener: InnerItemOnClickListener? = null
    private var signMarks: List<PDFBookSign>
    override fun onClick(v: View) {
        if (mListener != null) { //如果setOnclickListener(自己定义监听器)；调用监听器的点击事件;
            mListener!!.itemClick(v)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)!!
        val viewHolder: SignListItemViewHolder
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resourceid, parent, false)
            viewHolder = SignListItemViewHolder(view, item, position)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as SignListItemViewHolder
        }
        viewHolder.pageno.text = item.pageNo.toString()
        viewHolder.signmemo.text = item.signRemark

        viewHolder.iconsign.setImageResource(R.drawable.bookmark_sign)
        viewHolder.iconsign.setPadding(0, 12, 0, 12)
        // Set on every bind, not only on inflation, so a reused row's buttons report its current
        // position.
        viewHolder.btnEdit.tag = position
        viewHolder.btndel.tag = position
        viewHolder.btnEdit.setOnClickListener(this)
        viewHolder.btndel.setOnClickListener(this)
        return view!!
    }

    /**
     * The item is read before remove() so it can still be passed to the activity afterwards; the
     * context must be a SignSelectActivity or the cast throws.
     */
    fun removeSign(position: Int) {
        val item = signMarks[position]
        remove(item)
        super.notifyDataSetChanged()
        (context as SignSelectActivity).removeSign(item)
    }

    fun editSign(position: Int) {
        val item = signMarks[position]
        (context as SignSelectActivity).editSign(item)
    }

    interface InnerItemOnClickListener {
        fun itemClick(view: View?)
    }

    /**
     * Built only when a row is inflated; its views are found once here and reused on later binds.
     */
    inner class SignListItemViewHolder(
        view: View,
        item: PDFBookSign,
        position: Int
    ) {
        lateinit var pageno: TextView
        lateinit var signmemo: TextView
        lateinit var iconsign: ImageView
        lateinit var btnEdit: Button
        lateinit var btndel: Button
        var tag: Any

        init {
            pageno = view.findViewById(R.id.text_of_pageno_inlist)
            signmemo = view.findViewById(R.id.text_memo_of_sign_inlist)
            iconsign =
                view.findViewById(R.id.icon_sign_bookmark)
            btnEdit = view.findViewById(R.id.btn_begin_edit_of_sign)
            btndel = view.findViewById(R.id.btn_delete_sign)
            this.tag = item
        }
    }

    init {
        // Keeps the same list reference passed to ArrayAdapter, indexed by editSign and
        // removeSign.
        signMarks = lst
    }
}
