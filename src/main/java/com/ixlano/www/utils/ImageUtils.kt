/*
 * Encodes a bitmap as lossless PNG into an in-memory byte array; the quality value 100 has no
 * effect on PNG output.
 */
package com.ixlano.www.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageUtils {
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
