/*
 * Shows a full-screen, slightly transparent dialog with a status text and a numeric progress bar
 * that runs from 0 to 100. initDialog must run before setProgress, because it inflates the layout
 * and assigns the lateinit views. closeDialog checks for this and is safe to call at any point.
 */
package com.ixlano.www.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.ixlano.www.R

class BoxProgressBar {
    var mContext: Context
    var mDialog: Dialog
    lateinit var mTextView: TextView
    lateinit var progressNumber:NumberProgressBar
    constructor(context: Context) {
        mContext = context
       mDialog = Dialog(mContext, R.style.CenterDialog)
    }

    /**
     * Each call inflates the layout again and shows the dialog again.
     */
    fun initDialog() {
        mDialog.setContentView(R.layout.progress_bar_dialog)// 初始化弹框布阿哟
        mTextView = mDialog.findViewById(R.id.textView_status)
        mTextView.text = "正在连接服务器，请稍后..."
        progressNumber = mDialog.findViewById(R.id.number_bar)
        // The bar uses a 0–100 scale, so callers pass a percentage; for example, 512 of 1024 bytes
        // is 50.
        progressNumber.max = 100
        progressNumber.progress = 0
        val window = mDialog.window
        val lp = window!!.attributes
        window.setBackgroundDrawable(ColorDrawable(mContext.resources.getColor(R.color.color_transparent)))
        lp.alpha = 0.9f
        lp.gravity = Gravity.CENTER_HORIZONTAL
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.x = 0
        window.attributes = lp
        window!!.decorView
        window!!.decorView.minimumWidth = mContext.resources.displayMetrics.widthPixels
        mDialog.show()
    }


    /**
     * Also switches the status text from the connecting message to the downloading message on
     * every call.
     */
    fun setProgress(progressValue:Int) {
        mTextView.text = "正在下载，请稍后..."
        progressNumber.progress = progressValue
    }

    fun closeDialog() {
        // This guard lets closeDialog run even if initDialog never ran.
        if(this::progressNumber.isInitialized) {
            this.progressNumber.progress = 0
        }
        mDialog.dismiss()
    }

    fun isShowing() : Boolean {

        return mDialog.isShowing
    }


}
