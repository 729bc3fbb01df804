package app.browser

import android.view.MotionEvent
import android.view.View

class TouchClickListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Every touch is turned into a click. Returning false lets the view's own touch handling
        // continue.
        v?.performClick()
        return false
    }
}
