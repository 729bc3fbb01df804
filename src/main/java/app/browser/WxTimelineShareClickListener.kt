package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class WxTimelineShareClickListener(private val mPdfViewer:BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Shares to the WeChat timeline on the activity executor, then closes the menu.
        mPdfViewer.mContext.executor.execute(ShareRunnable(mPdfViewer,true))
        mPdfViewer.popupWindow?.dismiss()
    }
}
