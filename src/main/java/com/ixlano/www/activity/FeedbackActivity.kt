/*
 * Shows a feedback web page inside an AgentWeb view for the document passed in the launching
 * intent. onCreate reads the PDFInfor extra and fills in a default base address when it is blank.
 * It then inflates the layout and builds the web view, in that order. initWebview loads a page
 * whose query carries the document's identifiers as JSON, and exposes a JavaScript object through
 * which the page can close the screen. The activity adds itself to the application's activities
 * list on create and removes itself on destroy.
 */
package com.ixlano.www.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.just.agentweb.AgentWeb
import com.ixlano.www.R
import com.ixlano.www.app.IxlaNoApp
import com.ixlano.www.modal.PDFInfor

import org.json.JSONObject

class FeedbackActivity : BoxBaseActivity() {
    lateinit var mAgentWeb: AgentWeb
    private lateinit var mLinearLayout: FrameLayout
    lateinit var _pdfInfor: PDFInfor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent must carry a PDFInfor under "params"; a missing or other-typed
        // extra makes this cast throw.
        _pdfInfor = intent.getSerializableExtra("params") as PDFInfor
        val app = _pdfInfor.baseapp
        // A blank or whitespace-only baseapp is replaced with a fixed default; any other value is
        // kept as given.
        if (app.trim().length <= 0) {
            _pdfInfor.baseapp = "https://www.app-host.example/bxapiopenv2/open/"
        }
        setContentView(R.layout.activity_feedback)
        // Must follow setContentView, since initWebview looks up its container view in the
        // inflated layout.
        initWebview()
        val ixlaNoApp = this.applicationContext as IxlaNoApp
        val currentAct = ixlaNoApp.activities
        currentAct.add(this)

    }

    fun initWebview() {
        mLinearLayout =
            this.findViewById<View>(R.id.webview_linearlayout) as FrameLayout

        // Created with no URL; the real page is loaded at the end of this method so extra headers
        // can be sent with it.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(mLinearLayout, LinearLayout.LayoutParams(-1, -1))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(null)

        val settings: com.just.agentweb.IAgentWebSettings<*> = mAgentWeb.agentWebSettings
        settings.webSettings.setDomStorageEnabled(true)
        settings.webSettings.setTextZoom(100)
        settings.webSettings.setUseWideViewPort(true)
        settings.webSettings.setLoadWithOverviewMode(true)
        // let audio/video start playing without a user gesture
        settings.webSettings.setMediaPlaybackRequiresUserGesture(false)
        settings.webSettings.setDefaultTextEncodingName("UTF-8")

        settings.webSettings.setAllowContentAccess(true)
        settings.webSettings.setAllowFileAccess(true)
        settings.webSettings.setAllowFileAccessFromFileURLs(true)
        settings.webSettings.setAllowUniversalAccessFromFileURLs(true)
        settings.webSettings.setLoadsImagesAutomatically(true)
        // Skips the cache, so each load fetches the page again.
        settings.webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)


        // Page scripts reach closefeedback through the object named "android".
        mAgentWeb.jsInterfaceHolder.addJavaObject("android", AndroidInterfaceForFeedbackJS(this))
        mAgentWeb.webCreator.webView.setFitsSystemWindows(true)

        val httpUrl: String = com.ixlano.www.utils.BoxUtil.fullWapUrl

        var extraHeaders: MutableMap<String, String> = java.util.HashMap()
        extraHeaders["Accept-Encoding"] = "gzip"
        val jsonObj = JSONObject()
        jsonObj.put("dataid", _pdfInfor.dataid)
        jsonObj.put("title", _pdfInfor.filename)
        jsonObj.put("userid", _pdfInfor.userid)

        // Query parameter p carries the JSON text of dataid, title and userid, URL-encoded.
        val urlrun = httpUrl + "pages/feedback/index?p=" + android.net.Uri.encode(java.lang.String.valueOf(jsonObj))

        mAgentWeb.getWebCreator().getWebView().loadUrl(urlrun, extraHeaders)
    }

    /**
     * Its context must be the FeedbackActivity itself, as passed when it is registered, or the
     * cast in closefeedback throws.
     */
    class AndroidInterfaceForFeedbackJS(private val mContext: Context) {
        @JavascriptInterface
        fun closefeedback(): String {
            (mContext as FeedbackActivity).finish()
            // The page gets an empty string back.
            return ""
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the web cache and destroys the AgentWeb, then drops the activity from the
        // application list it joined in onCreate.
        mAgentWeb.clearWebCache()
        mAgentWeb.destroy()
        val ixlaNoApp = this.applicationContext as IxlaNoApp
        val currentAct = ixlaNoApp.activities
        currentAct.remove(this)
    }
}
