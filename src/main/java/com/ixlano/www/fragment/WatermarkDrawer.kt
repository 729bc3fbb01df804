/*
 * Acts as a no-argument function, so a watermark can be handed over as a callback; invoke just
 * forwards to draw, which paints onto the supplied canvas.
 */
package com.ixlano.www.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

// Draws the text as a shadowed watermark near the bottom-right corner of the bitmap.
class WatermarkDrawer(
	val text: String,
	val bitmap: Bitmap,
	val canvas: Canvas
) : () -> Unit {

	override operator fun invoke() {
		draw()
	}

	fun draw() {
		val textPaint = Paint().apply {
			setColor(Color.WHITE)
			setTextSize(48f)
			setAlpha(128)
			setTypeface(Typeface.DEFAULT_BOLD)
			setAntiAlias(true)
		}

		val textWidth = textPaint.measureText(text)

		// The text ends 20px from the right edge; on a 1000px-wide bitmap with 200px of text, x is
		// 780.
		val x = bitmap.width - textWidth - 20
		val y = bitmap.height - 40f

		// The black copy, offset by 2px, is drawn first so the white text on top leaves it showing
		// as a shadow.
		textPaint.setColor(Color.BLACK)
		canvas.drawText(text, x + 2, y + 2, textPaint)

		textPaint.setColor(Color.WHITE)
		canvas.drawText(text, x, y, textPaint)
	}
}
