/*
 * Builds and shows an update prompt from a custom layout. The title is fixed, the content shows
 * the given description, and the OK button gets an UpdateClickListener that carries the APK URL,
 * MD5 and context.
 */
package app.update

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ixlano.www.R
import com.king.app.dialog.AppDialog

/**
 * 更新对话框的实现类
 */
object UpdateDialog {
    fun showUpdateDialog(context: Context, description: String, apkUrl: String, md5: String, forceUpdate: Boolean) {
        // Inflated without a parent because the view is handed to AppDialog, which
        // attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update_default, null)
        var textview: TextView

        textview = view.findViewById<View>(R.id.tvTitle) as TextView
        textview.text = "检测到更新"
        textview = view.findViewById<View>(R.id.tvContent) as TextView
        textview.text = description
        val cancelBtn = view.findViewById<View>(R.id.btnCancel) as Button
        // With forceUpdate the cancel button is removed, leaving update as the only button;
        // otherwise cancel dismisses through DismissClickListener.
        if (forceUpdate) {
            cancelBtn.visibility = View.GONE
        } else {
            cancelBtn.setOnClickListener(DismissClickListener.INSTANCE)
        }
        val updateBtn = view.findViewById<View>(R.id.btnOK) as Button
        updateBtn.setOnClickListener(UpdateClickListener(apkUrl, md5, context))
        AppDialog.INSTANCE.showDialog(context, view, false)
    }
}
