/*
 * Wraps a CenterDialog-styled dialog with a message view and a number progress bar;
 * dismissProgress zeroes the bar, then closes the dialog.
 */
package app.ui.progress

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.ixlano.www.R

/** 横向数字进度条弹窗 */
class NumberProgressDialog(var context: Context) {
    /** 弹窗消息TextView */
    var messageText : TextView? = null

    /**
     * Must be assigned before dismissProgress is called.
     */
    lateinit var progressNumber : NumberProgressBar

    /** CenterDialog 为弹窗样式资源 */
    var dialog = Dialog(context, R.style.CenterDialog)

    /** 停止进度展示 */
    fun dismissProgress() {
        progressNumber.progress = 0
        dialog.dismiss()
    }
}
