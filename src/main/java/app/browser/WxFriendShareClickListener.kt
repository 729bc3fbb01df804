package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class WxFriendShareClickListener(private val mPdfViewer:BoxPdfViewer): View.OnClickListener {
    override fun onClick(v: View?) {
        // Shares to a WeChat friend on the activity executor, then closes the menu.
        mPdfViewer.mContext.executor.execute(ShareRunnable(mPdfViewer,false))
        mPdfViewer.popupWindow?.dismiss()
    }
}
