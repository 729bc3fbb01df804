/*
 * Runnable whose run clears the back and forward history of the WebView it was given.
 */
package app.browser

import android.webkit.WebView

class ClearHistoryTask (val webView:WebView) : Runnable {

    override fun run() {
        webView.clearHistory()
    }
}
