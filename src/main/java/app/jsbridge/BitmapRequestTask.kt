package app.jsbridge

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.Toast
import com.ixlano.www.utils.OkHttpRequestUtils

class BitmapRequestTask(private val context: Context, private val callback: Callback) :
    AsyncTask<String, Void, Bitmap>() {

    interface Callback {
        fun onBitmapLoaded(bitmap: Bitmap)
    }

    /**
     * params[0] is the image URL. A failure gives null, which onPostExecute reports with a
     * no-network toast.
     */
    override fun doInBackground(vararg params: String): Bitmap? {
        // OkHttpRequestUtils gives null on a failed request or undecodable bytes
        return OkHttpRequestUtils.doGetBitmap(params[0])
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
