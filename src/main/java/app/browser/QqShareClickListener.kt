/*
 * On click, shares the document to QQ when the QQ client is available, otherwise shows a toast.
 * Either way the popup is dismissed. The share target is ixlano_bridge.html on the base URL,
 * carrying the sender userid and the channel with its furl query.
 */
package app.browser

import android.os.Bundle
import android.widget.Toast
import android.view.View
import com.ixlano.www.utils.QQUtil
import app.jsbridge.BoxUtil
import com.ixlano.www.fragment.BoxPdfViewer
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class QqShareClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (QQUtil.isQQClientAvailable(mPdfViewer.activity!!.baseContext)) {
            val params = Bundle()
            params.putInt("req_type", 1)
            params.putString("title", mPdfViewer.remark)
            params.putString("summary", BoxUtil.getSharedPrefValue(mPdfViewer.activity!!.applicationContext, "share"))
            try {
                // Encoding keeps the inner ? and = inside the target parameter; channel "a/b" with
                // key "k" becomes "a%2Fb%3Ffurl%3Dk".
                val channelUrl: String = URLEncoder.encode(mPdfViewer.getPdfInfor().channel + "?furl=" + mPdfViewer.getPdfInfor().filecachekey, "UTF-8")
                params.putString("targetUrl", BoxUtil.getBaseUrl(mPdfViewer.mContext.applicationContext) + "ixlano_bridge.html?sender=" + mPdfViewer.getPdfInfor().userid + "&from=wx&target=" + channelUrl)
                params.putString("imageUrl", BoxUtil.getBaseUrl(mPdfViewer.mContext.applicationContext) + "img/logo.png")
                params.putString("appName", BoxUtil.getAppName(mPdfViewer.activity!!.applicationContext))
                // Needs tencent to be set on the activity, otherwise !! throws.
                mPdfViewer.mContext.tencent!!.shareToQQ(mPdfViewer.mContext, params, mPdfViewer.mContext.uiListener)
            } catch (e: UnsupportedEncodingException) {
                // If encoding fails, the share is skipped and the popup still closes below.
                e.printStackTrace()
            }
        } else {
            Toast.makeText(mPdfViewer.activity!!.baseContext, "您还没有安装QQ。", Toast.LENGTH_SHORT).show()
        }

        mPdfViewer.popupWindow?.dismiss()
    }
}
