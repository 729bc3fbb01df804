/*
 * Shows a consent dialog the user must accept to keep using the app, since cancelling ends the
 * process. Two checkboxes set one flag each. The confirm button is enabled, and its label
 * recolored, only when both boxes are checked. A confirm click then saves consent through BoxUtil
 * and asks the hosting BoxBaseActivity to report device info. The underlined titles open
 * PrivilegeViewerActivity for the chosen document, and the context must be a BoxBaseActivity for
 * the confirm path.
 */
package com.ixlano.www.view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.TextView
import com.ixlano.www.R
import com.ixlano.www.activity.BoxBaseActivity
import com.ixlano.www.activity.PrivilegeViewerActivity
import com.ixlano.www.utils.BoxUtil

class BoxUserPermission {
    var mContext:Context
    var mDialog:Dialog

    // 是否同意条款
    var agreeUserAgreement = false
    /**
     * Both flags start false, so the confirm click does nothing until both checkboxes have been
     * ticked.
     */
    var agreePrivacyPolicy = false

    constructor(context: Context) {
        mContext = context
        mDialog = Dialog(mContext, R.style.CenterDialog)
    }

    /**
     * Sets the intro text and sizes the window to fill the screen. It then wires the titles,
     * buttons and checkboxes, and shows the dialog last.
     */
    fun initDialog() {
        mDialog.setContentView(R.layout.permision_of_user)// 初始化弹框布阿哟
        var permisionText = mDialog.findViewById<TextView>(R.id.user_permision)
        var stringBuilder:SpannableStringBuilder = SpannableStringBuilder()
        stringBuilder.append("欢迎和感谢您使用建筑盒子，我们非常重视用户权益和隐私保护，依据最新法律法规，为维护双方合法权益，请您在使用我们的产品前，仔细认真阅读、理解并同意：")

        // LinkMovementMethod makes clickable spans respond to taps; the builder set here holds
        // only plain text.
        permisionText.setMovementMethod(LinkMovementMethod.getInstance())
        permisionText.setText(stringBuilder)

        val window = mDialog.window
        val lp = window!!.attributes
        lp.alpha = 1.0f
        lp.gravity = Gravity.CENTER_HORIZONTAL
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.x = 0
        // Offsets the window 100 pixels vertically from its gravity position.
        lp.y = 100
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        window!!.attributes = lp
        window!!.decorView.setPadding(0,0,0,0)
        window!!.decorView.minimumWidth = mContext.resources.displayMetrics.widthPixels
        //一系列查看内容

        var txtTitleFwxy = mDialog.findViewById<TextView>(R.id.txt_title_fwxy)
        txtTitleFwxy.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        txtTitleFwxy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // true requests the user agreement, while the title below passes false for the
                // privacy policy.
                openAgreement(true)
            }

        })
        var txtTitleYszc = mDialog.findViewById<TextView>(R.id.txt_title_yszc)
        txtTitleYszc.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        txtTitleYszc.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openAgreement(false)
            }

        })

        // 取消按钮
        var btncancel = mDialog.findViewById<TextView>(R.id.btn_cancel)
        btncancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Cancel terminates the whole process rather than only closing the dialog.
                System.exit(0)
            }

        })
        //确定按钮
        var btnOk = mDialog.findViewById<TextView>(R.id.btn_Ok)
        btnOk.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // This repeats the enabled rule, so a click while either flag is false leaves the
                // dialog open and saves nothing.
                if(agreeUserAgreement && agreePrivacyPolicy) {
                    BoxUtil.savePermision(mContext)
                    // 注册设备
                    (mContext as BoxBaseActivity).reportDeviceInfo()
                    mDialog.dismiss()

                }
            }

        })

    //勾选用户协议
    var ckbFwxy = mDialog.findViewById<CheckBox>(R.id.ckb_fwxy)
    ckbFwxy.setOnCheckedChangeListener(object : OnCheckedChangeListener{
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Both checkbox listeners follow the same rule: recompute the enabled state from both
            // flags, then rebuild the label so its color tracks that state.
            agreeUserAgreement = isChecked
            btnOk.setEnabled(agreeUserAgreement && agreePrivacyPolicy)
            var stringBuilder:SpannableStringBuilder = SpannableStringBuilder()
            stringBuilder.append("同意")
            // The span covers indices 0 to 2, the label's two characters. It uses colorPrimary
            // when enabled and colorPageno otherwise; for example, ticking only one box leaves the
            // label in colorPageno.
            val span = if(btnOk.isEnabled) ForegroundColorSpan(mContext.resources.getColor(R.color.colorPrimary, null)) else ForegroundColorSpan(mContext.resources.getColor(R.color.colorPageno, null))
            stringBuilder.setSpan(span,0,2,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            btnOk.setText(stringBuilder)
        }

    })

    // 勾选隐私政策
    var ckbYszc = mDialog.findViewById<CheckBox>(R.id.ckb_yszc)
    ckbYszc.setOnCheckedChangeListener(object : OnCheckedChangeListener{
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            agreePrivacyPolicy = isChecked
            btnOk.setEnabled(agreeUserAgreement && agreePrivacyPolicy)
            var stringBuilder:SpannableStringBuilder = SpannableStringBuilder()
            stringBuilder.append("同意")
            val span = if(btnOk.isEnabled) ForegroundColorSpan(mContext.resources.getColor(R.color.colorPrimary, null)) else ForegroundColorSpan(mContext.resources.getColor(R.color.colorPageno, null))
            stringBuilder.setSpan(span,0,2,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            btnOk.setText(stringBuilder)
        }

    })

        // The dialog is shown only after all listeners are attached.
        mDialog.show()

    }

    // 跳转到用户协议或个人隐私政策
    fun openAgreement(isService:Boolean) {
        // Passes isService as the isxieyi boolean extra, and the viewer activity decides from it
        // which document to show.
        var intent = Intent(mContext, PrivilegeViewerActivity::class.java)
        intent.putExtra("isxieyi",  isService)
        mContext.startActivity(intent)
    }
}
