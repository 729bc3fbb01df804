package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class SaveVisibleRegionClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Saves an image of the visible region only, then dismisses the popup menu.
        mPdfViewer.shareImageViaServer(true)
        mPdfViewer.popupWindow?.dismiss()
    }
}
