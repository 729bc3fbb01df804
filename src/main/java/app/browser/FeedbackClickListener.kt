package app.browser

import android.content.Intent
import android.view.View
import com.ixlano.www.activity.PopFrameActivity
import com.ixlano.www.fragment.BoxPdfViewer

class FeedbackClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Opens the feedback page with the current document info as "params".
        val aintent = Intent(mPdfViewer.mContext, PopFrameActivity::class.java)
        aintent.putExtra("params", mPdfViewer.getPdfInfor())
        aintent.putExtra("pageurl", "pages/v2/feedback/index")
        mPdfViewer.mContext.startActivity(aintent)
        mPdfViewer.popupWindow?.dismiss()
    }
}
