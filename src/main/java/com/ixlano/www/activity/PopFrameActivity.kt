/*
 * Shows a web page in an AgentWeb view inside this activity. The page address is built from a base
 * URL kept in shared preferences, the "pageurl" extra and a JSON query built from the PdfInfo
 * passed as "params". A FeedbackBridge is registered under the name "android" before the page
 * loads, so the page's script can close the activity. The activity adds itself to
 * IxlaNoApp.activities when created and removes itself when destroyed.
 */
package com.ixlano.www.activity

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.just.agentweb.AgentWeb
import com.ixlano.www.R
import com.ixlano.www.app.IxlaNoApp
import app.doc.model.PdfInfo
import org.json.JSONObject
import java.util.HashMap

class PopFrameActivity : BoxBaseActivity() {

    /**
     * Set in onCreate from the "params" extra; it is read when building the query string.
     */
    lateinit var _pdfInfor: PdfInfo // pdf对象
    lateinit var _pageUrl: String // 页面url

    private lateinit var mAgentWeb: AgentWeb
    private lateinit var mLinearLayout: FrameLayout

    /**
     * Exposed to page script as the "android" object; closefeedback works only when the context
     * passed in is a PopFrameActivity, because of the cast, and it always returns an empty string.
     */
    class FeedbackBridge(private val context: Context) {
        @JavascriptInterface
        fun closefeedback(): String {
            (context as PopFrameActivity).finish()
            return ""
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras must be present with these types: a missing extra makes the non-null cast
        // throw before the layout is set.
        _pdfInfor = intent.getSerializableExtra("params") as PdfInfo
        _pageUrl = intent.getSerializableExtra("pageurl") as String
        setContentView(R.layout.content_service_panel)
        mLinearLayout = findViewById<FrameLayout>(R.id.webview2_linearlayout)

        // go(null) creates the WebView without loading anything, so the settings and bridge below
        // are in place before loadUrl runs at the end of the let block.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(mLinearLayout, LinearLayout.LayoutParams(-1, -1))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(null)


        mAgentWeb.agentWebSettings.webSettings.apply {
            domStorageEnabled = true
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
            defaultTextEncodingName = "UTF-8"
            allowFileAccess = true
            allowContentAccess = true
            // Pages opened from file URLs here cannot read other files or other origins, unlike
            // PrivilegeViewerActivity.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            loadsImagesAutomatically = true
            // 不加载cache中缓存的内容，即优先从服务器中下载资源，确保页面是最新的最新
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        mAgentWeb.jsInterfaceHolder.addJavaObject("android", FeedbackBridge(this))
        mAgentWeb.webCreator.webView.let { webView ->
            webView.fitsSystemWindows = true
            webView.setBackgroundResource(android.R.color.transparent)
            webView.setBackgroundColor(resources.getColor(R.color.white, null))
            // If "WAP_URL" is not stored the base is empty, and the loaded address starts directly
            // with _pageUrl.
            val url = applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("WAP_URL", "").toString()
            val extraHeaders: MutableMap<String, String> = HashMap()
            extraHeaders["Accept-Encoding"] = "gzip"
            val params = JSONObject()
            // The document fields are added only for a positive dataid, and title takes the
            // PdfInfo filename; isfirst is added in every case.
            if(_pdfInfor.dataid>0)
            {
                params.put("dataid", _pdfInfor.dataid)
                params.put("title", _pdfInfor.filename)
                params.put("userid", _pdfInfor.userid)
            }
            params.put("isfirst", true)
            // The JSON text is appended URL-encoded. For dataid 0 this gives url + _pageUrl +
            // "?p=%7B%22isfirst%22%3Atrue%7D".
            var theurl = url+_pageUrl+"?p=${Uri.encode(params.toString())}"
            webView.loadUrl(theurl, extraHeaders)
        }

        //android 11以后  适配刘海
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the content is laid out behind the system bars through the
            // window; below that, the legacy layout-fullscreen flag does the same.
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        (applicationContext as IxlaNoApp).activities.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cache is cleared while the AgentWeb is still alive, then destroy releases the
        // WebView; the activity then leaves the app's activity list.
        mAgentWeb.clearWebCache()
        mAgentWeb.destroy()
        (applicationContext as IxlaNoApp).activities.remove(this)
    }
}
