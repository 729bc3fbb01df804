/*
 * Once a bitmap has loaded, encodes it as PNG (PNG is lossless, so the quality 100 has no effect)
 * and stores the bytes under JIANZHUBOX_SHAREICON in the cache read through BoxUtil. The updated
 * cache is then written back.
 */
package app.main.callback

import android.graphics.Bitmap
import app.jsbridge.BitmapRequestTask
import app.jsbridge.BoxUtil
import com.ixlano.www.MainActivity
import java.io.ByteArrayOutputStream

class ShareIconSaver(val activity: MainActivity) : BitmapRequestTask.Callback {

    override fun onBitmapLoaded(bitmap: Bitmap) {
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        var ctx = activity.applicationContext
        var iconBytes = bos.toByteArray()
        val cache = BoxUtil.readCache(ctx)
        cache.put("JIANZHUBOX_SHAREICON", iconBytes)
        BoxUtil.writeCache(ctx, cache)
    }

}
