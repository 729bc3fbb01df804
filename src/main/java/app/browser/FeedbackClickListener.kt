/*
 * On click, opens PopFrameActivity at the feedback page with the document info as params, then
 * closes the popup menu.
 */
package app.browser

import android.content.Intent
import android.view.View
import com.ixlano.www.activity.PopFrameActivity
import com.ixlano.www.fragment.BoxPdfViewer

class FeedbackClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(mPdfViewer.mContext, PopFrameActivity::class.java)
        intent.putExtra("params", mPdfViewer.getPdfInfor())
        intent.putExtra("pageurl", "pages/v2/feedback/index")
        mPdfViewer.mContext.startActivity(intent)
        // Skipped when popupWindow is null.
        mPdfViewer.popupWindow?.dismiss()
    }
}
