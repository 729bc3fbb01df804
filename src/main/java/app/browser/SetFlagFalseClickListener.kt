package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class SetFlagFalseClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Passes false to shareImageViaServer, then dismisses the popup menu.
        mPdfViewer.shareImageViaServer(false)
        mPdfViewer.popupWindow?.dismiss()
    }
}
