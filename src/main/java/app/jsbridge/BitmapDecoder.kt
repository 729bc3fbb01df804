/*
 * Turns a base64 image string, optionally prefixed with a data-URL header, into a Bitmap using
 * Android's Base64 and BitmapFactory.
 */
package app.jsbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

class BitmapDecoder(context: Context) {

	fun decodeBase64Image(imgBase64: String): Bitmap {
		// For "data:image/png;base64,AAAA" the split yields two pieces, and the second, "AAAA", is
		// decoded.
		val base64Data = if (imgBase64.contains(",")) imgBase64.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]  else imgBase64
		val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
		return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
	}
}
