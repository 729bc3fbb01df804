/*
 * Downloads one bitmap off the main thread from the URL given as the first execute argument. On
 * the main thread it hands a non-null image to the getResult callback, or shows a long no-network
 * toast when the download yields null.
 */
package com.ixlano.www.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.Toast

/**
 *  根据url下载图片
 */
class AsynTaskBitmap (context: Context, private val mGetResult: getResult) : AsyncTask<String, Void, Bitmap>() {
    private var mContext: Context? =null
    interface getResult{
        fun getResults(result: Bitmap)
    }
    init {
        this.mContext=context
    }
    override fun doInBackground(vararg  params: String): Bitmap? {
        // Only the first argument is read; an empty argument list throws
        // ArrayIndexOutOfBoundsException.
        return OkHttpRequestUtils.doGetBitmap(params[0]);
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result!=null){
            mGetResult.getResults(result)
        }else {
            Toast.makeText(mContext,"当前无网络，请稍后再试",Toast.LENGTH_LONG).show()

        }
    }
}
