package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class SetFlagTrueClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Passes true to shareImageViaServer, then dismisses the popup menu.
        mPdfViewer.shareImageViaServer(true)
        mPdfViewer.popupWindow?.dismiss()
    }
}
