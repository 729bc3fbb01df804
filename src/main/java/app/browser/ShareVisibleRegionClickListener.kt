package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class ShareVisibleRegionClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Shares an image of the visible region only, then dismisses the popup menu.
        mPdfViewer.shareImage(true)
        mPdfViewer.popupWindow?.dismiss()
    }
}
