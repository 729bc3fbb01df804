/*
 * Wraps a WebResourceRequest and passes every accessor through except getUrl. On each call getUrl
 * reads WAP_URL from the shared preferences and turns its "#/" into "static/js/". When the request
 * URL contains that text, it appends a timestamp query parameter, so script URLs under that path
 * change from one GMT hour to the next.
 */
package app.jsbridge

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import androidx.annotation.RequiresApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimestampedRequest(val request: WebResourceRequest, val webViewClient: BoxWebViewClient): WebResourceRequest {
	override fun getUrl(): Uri {
		var requestUrl = request.url.toString()
		val applicationContext = webViewClient.context.applicationContext
		val wapUrl = BoxUtil.getSharedPrefValue(applicationContext, "WAP_URL")
		if (!requestUrl.startsWith("timestamp=", true) && requestUrl.contains(wapUrl.replace("#/", "static/js/"))) {
			val timestamp = Date().let {
				// The pattern yyyyMMddHH gives a ten-digit stamp in GMT that stays the same within
				// each hour, and Locale.US keeps the digits ASCII.
				SimpleDateFormat("yyyyMMddHH", Locale.US).apply {
					timeZone = TimeZone.getTimeZone("GMT")
				}.format(it)
			}
			requestUrl = if (requestUrl.contains("?")) {
				requestUrl + '&' + "timestamp=${timestamp}"
			} else {
				requestUrl + '?' + "timestamp=${timestamp}"
			}
		}
		return Uri.parse(requestUrl)
	}

	@SuppressLint("NewApi")
	override fun getMethod(): String {
		return request.method
	}

	@SuppressLint("NewApi")
	override fun getRequestHeaders(): MutableMap<String, String> {
		return request.requestHeaders
	}

	@SuppressLint("NewApi")
	override fun isForMainFrame(): Boolean {
		return request.isForMainFrame
	}

	/**
	 * isRedirect exists only from API 24 (N).
	 */
	@RequiresApi(Build.VERSION_CODES.N)
	override fun isRedirect(): Boolean {
		return request.isRedirect
	}

	@SuppressLint("NewApi")
	override fun hasGesture(): Boolean {
		return request.hasGesture()
	}
}
