/*
 * Turns each touch event on a view into a click while leaving the event unconsumed.
 */
package com.ixlano.www.activity

import android.view.MotionEvent
import android.view.View

class MarkEditorClickingTouchListener internal constructor() : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        v?.performClick()
        return false
    }
}
