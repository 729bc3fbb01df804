package app.browser

import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import com.ixlano.www.R
import com.ixlano.www.fragment.BoxPdfViewer

class ShowPopupClickListener(val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Throws if called with a null view.
        v!!

        val location = IntArray(2)

        // Get the x, y location and store it in the location[] array

        // location[0] = x, location[1] = y.
        val button = mPdfViewer.rootView?.findViewById<ImageButton>(R.id.menu_button)
        button?.getLocationOnScreen(location)

        // 显示 PopupWindow 窗口
        mPdfViewer.popupWindow?.showAtLocation(button, Gravity.TOP, location[0], location[1] + button!!.height)
    }
}
