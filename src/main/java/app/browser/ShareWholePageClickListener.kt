package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class ShareWholePageClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Shares an image of the whole page, then dismisses the popup menu.
        mPdfViewer.shareImage(false)
        mPdfViewer.popupWindow?.dismiss()
    }
}
