/*
 * Process-wide mutable holder for one view, an activity and frame layout parameters; @JvmField
 * exposes each as a plain static Java field.
 */
package app.jsbridge

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

internal object SharedViewState {
	@JvmField
	var view: View? = null
	@JvmField
	var activity: Activity? = null
	@JvmField
	var layoutParams: FrameLayout.LayoutParams? = null
}
