package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class SetOptionTrueClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Passes true to shareImage, then dismisses the popup menu.
        mPdfViewer.shareImage(true)
        mPdfViewer.popupWindow?.dismiss()
    }
}
