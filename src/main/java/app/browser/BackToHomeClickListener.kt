/*
 * Click handler that calls backToHome(false) on the viewer's hosting activity.
 */
package app.browser

import android.view.View
import com.ixlano.www.fragment.BoxPdfViewer

class BackToHomeClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        mPdfViewer.mContext.backToHome(false)
    }
}
