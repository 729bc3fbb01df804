package app.jsbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

class BitmapDecoder(context: Context) {

	fun decodeBase64Image(imgBase64: String): Bitmap {
		val imglist = if (imgBase64.contains(",")) imgBase64.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]  else imgBase64
		val decodeString = Base64.decode(imglist, Base64.DEFAULT)
		val mBitmap = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.size)
		return mBitmap
	}
}
