package app.browser

import android.view.MotionEvent
import android.view.View

class TouchClickListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A touch that ends (ACTION_UP) is turned into one click. Returning false lets the view's own
        // touch handling continue.
        if (event?.action == MotionEvent.ACTION_UP) v?.performClick()
        return false
    }
}
