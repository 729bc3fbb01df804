/*
 * Lists SignRemark entries, with each row showing its page number, its remark, and an edit and a
 * delete button. Both buttons carry the row position as their tag. Their clicks go through the
 * adapter's onClick to a single OnItemClickListener, which can read the tag to tell which entry
 * was hit. The holder is kept in the inflated view's tag and reused when the list hands that view
 * back.
 */
package app.activity.callback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import app.doc.model.SignRemark
import com.ixlano.www.R

class SignListAdapter(context: Context, val layoutResId: Int, lst: List<SignRemark>) : ArrayAdapter<SignRemark>(context, layoutResId, lst), View.OnClickListener {

    var itemClickListener: OnItemClickListener? = null;
    var signItems = lst

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var item = getItem(position)
        var holder: SignItemHolder
        var itemView: View? = convertView
        itemView?.let {
            holder = convertView?.tag as SignItemHolder
        } ?: let {
            itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false)
            holder = SignItemHolder(itemView!!, item!!)
            itemView?.tag = holder
        }

        // Page and remark are joined by "、", so page 4 with remark "check" shows "4、check".
        var str = "" + item?.pageNo + "、" + item?.signRemark
        holder.memoText.setText(str)
        // Tags and listeners are set again on every bind, because a reused row may have held
        // another position.
        holder.editButton.tag = position
        holder.deleteButton.tag = position
        holder.editButton.setOnClickListener(this)
        holder.deleteButton.setOnClickListener(this)
        return itemView!!
    }

    override fun onClick(v: View) {
        itemClickListener?.itemClick(v)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener;
    }


    inner class SignItemHolder(view: View, item: SignRemark) {
        val memoText: TextView = view.findViewById(R.id.text_memo_of_sign_inlist)
        val editButton: Button = view.findViewById(R.id.btn_begin_edit_of_sign)
        val deleteButton: Button = view.findViewById(R.id.btn_delete_sign)
    }

    /**
     * Set through setOnItemClickListener. With no listener set, clicks are ignored.
     */
    interface OnItemClickListener {
        fun itemClick(v: View)
    }


}
