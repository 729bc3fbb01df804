package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class SetOptionFalseClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Passes false to shareImage, then dismisses the popup menu.
        mPdfViewer.shareImage(false)
        mPdfViewer.popupWindow?.dismiss()
    }
}
