/*
 * Rewrites the WebView's requests so that script files under the static/js/ path get an hourly
 * timestamp query parameter, and it logs page load events. shouldInterceptRequest wraps each http
 * or https request in a WebResourceRequest whose getUrl runs injectTimestamp, and hands every
 * other request to the parent client unchanged. onPageFinished tells the hosting MainActivity that
 * the page has loaded, so the context passed in must be that activity.
 */
package com.ixlano.www.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.just.agentweb.WebViewClient
import com.ixlano.www.MainActivity
import org.apache.commons.httpclient.util.DateUtil
import java.util.Date

/**
 * webview内容流的客户端处理
 */
class BoxWebViewClient(val context: Context) : WebViewClient() {
    /***
     * http/https 请求改用注入 timestamp 后的地址交给父类处理
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        //目前只处理 timestamp
        if (view == null || request == null) return super.shouldInterceptRequest(view, request)
        // A null scheme makes both equals checks false, so such requests go to the parent
        // unchanged.
        val scheme = request?.url?.scheme?.trim()
        if (scheme.equals("http", true) || scheme.equals("https", true)) {
            val requestDecor: WebResourceRequest = object : WebResourceRequest {
                override fun isForMainFrame(): Boolean {
                    return request.isForMainFrame
                }

                override fun isRedirect(): Boolean {
                    return request.isRedirect
                }

                override fun hasGesture(): Boolean {
                    return request.hasGesture()
                }

                // The URL is rebuilt on every call, and within one clock hour each call yields the
                // same string.
                override fun getUrl(): Uri {
                    val urlStr = request.url.toString()
                    val urlNew = injectTimestamp(urlStr)
                    return Uri.parse(urlNew)
                }

                override fun getMethod(): String {
                    return request.method
                }

                override fun getRequestHeaders(): Map<String, String> {
                    return request.requestHeaders
                }
            }
            //拦截的请求
            return super.shouldInterceptRequest(view, requestDecor)
        }
        return super.shouldInterceptRequest(view, request)
    }

    internal fun injectTimestamp(urlIn: String): String {
        // Only URLs containing this derived prefix are stamped, matched case-sensitively. A URL
        // that already carries "timestamp=", in any letter case, is left as is.
        val staticJsUrl = BoxUtil.fullWapUrl.replace("#/", "static/js/")
        var url = urlIn
        // 注入webview的请求参数
        // 只做静态资源的参数注入
        if (!url.contains("timestamp=", true) && url.contains(staticJsUrl, false)) {
            url =
                "timestamp=" + DateUtil.formatDate(Date(), "yyyyMMddHH")
            // Example: .../static/js/app.js becomes .../static/js/app.js?timestamp= followed by
            // ten digits for year, month, day and hour. If the URL already has ?v=1, the parameter
            // is appended after an &.
            if (urlIn.contains("?", false)) {
                url = urlIn + "&" + url
            } else {
                url = "$urlIn?$url"
            }
        }
        return url
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.println(Log.INFO, "onPageStarted", url.toString())
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.println(Log.INFO, "onPageFinished", url.toString())
        (context as MainActivity).pageloadfinished()
    }
}
