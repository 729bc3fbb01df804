/*
 * Exposes methods to JavaScript running in a WebView; each call shows its string argument as a
 * toast, and shpwpdf and inituser also return an empty string to the page.
 */
package com.ixlano.www.utils

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

class BoxJsBridge(context: Context) {
    private var mContext: Context =context
    /** Show a toast from the web page */
    @JavascriptInterface
    fun showToast(msg:String) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun shpwpdf(parameters: String): String {
        Toast.makeText(mContext,parameters,Toast.LENGTH_LONG).show()
        return ""
    }
    @JavascriptInterface
    fun inituser(parameters: String): String {
        Toast.makeText(mContext,parameters,Toast.LENGTH_LONG).show()
        return ""
    }
}
