package app.jsbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.Toast
import g.f0

class BitmapCallbacks(private val context: Context, private val callback: Callback) :
    AsyncTask<String, Void, Bitmap>() {

    interface Callback {
        fun onBitmapLoaded(bitmap: Bitmap)
    }

    /**
     * params[0] is the image URL. Any exception gives null, which onPostExecute reports with a
     * no-network toast.
     */
    override fun doInBackground(vararg params: String): Bitmap? {
        val request: f0 = f0.a().g(params[0]).a()
        try {
            // Run the request synchronously on this worker thread
            val call: g.o0.g.e_2 = HttpUtils.instance.client.a(request) as g.o0.g.e_2
            // use closes the response once decoding returns or throws.
            call.g().use {
                // Decode the image straight from the response body stream
                val stream = it.i!!.i().C()
                return BitmapFactory.decodeStream(stream)
            }
        } catch (ex: Exception) {
            return null
        }
    }

    /**
     * Runs on the main thread, so the callback and the Toast may touch views.
     */
    override fun onPostExecute(result: Bitmap?) {
        if (result != null) {
            callback.onBitmapLoaded(result)
        } else {
            Toast.makeText(context, "当前无网络，请稍后再试", Toast.LENGTH_LONG).show()
        }
    }
}
