/*
 * WebView client that logs each page start. For http and https requests it hands the parent a
 * TimestampedRequest in place of the original, so the parent sees a URL that may carry a timestamp
 * parameter. Other schemes and null arguments pass through unchanged.
 */
package app.jsbridge

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.just.agentweb.WebViewClient

class BoxWebViewClient(val context: Context) : WebViewClient() {

	override fun onPageStarted(webview: WebView?, url: String?, favicon: Bitmap?) {
		Log.println(Log.INFO, "onPageStarted", url.toString())
		super.onPageStarted(webview, url, favicon)
	}

	override fun onPageFinished(webview: WebView?, url: String?) {
		super.onPageFinished(webview, url)
	}

	// 给路由的js增加时间戳，刷新js
	override fun shouldInterceptRequest(webview: WebView?, request: WebResourceRequest?): WebResourceResponse? {
		webview ?: return super.shouldInterceptRequest(webview, request)
		request ?: return super.shouldInterceptRequest(webview, request as WebResourceRequest?)
		// The scheme is trimmed and compared ignoring case, so "HTTPS" matches; a null scheme
		// counts as neither.
		if (request.url.scheme?.trim()?.equals("http", true) ?: false || request.url.scheme?.trim()?.equals("https", true) ?: false) {
			// 对 http 和 https 映射为对象
			return super.shouldInterceptRequest(webview, TimestampedRequest(request, this))
		} else return super.shouldInterceptRequest(webview, request)
	}
}
