package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class SaveWholePageClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Saves an image of the whole page, then dismisses the popup menu.
        mPdfViewer.shareImageViaServer(false)
        mPdfViewer.popupWindow?.dismiss()
    }
}
