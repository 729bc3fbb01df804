/*
 * Shows one of two bundled HTML pages from the app's assets in an AgentWeb view, with an up button
 * that closes the screen. The boolean "isxieyi" extra picks the page and the title: when true,
 * service.html with action_config; otherwise privilege.html with action_privilege. Window styling
 * and the layout are set before super.onCreate, and the action bar is used only after it.
 */
package com.ixlano.www.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.just.agentweb.AgentWeb
import com.ixlano.www.R

class PrivilegeViewerActivity : AppCompatActivity() {
    private lateinit var mAgentWeb: AgentWeb
    private lateinit var mLinearLayout: FrameLayout

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar colour is set before anything else, so it applies when the layout is
        // first shown.
        window.statusBarColor = resources.getColor(R.color.MY_BLUE, null)
        //android 11以后  适配刘海
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        setContentView(R.layout.content_privilege_viewer)
        mLinearLayout = findViewById<FrameLayout>(R.id.webview_layout)
        // supportActionBar is read after this call; the !! throws if the theme gives this activity
        // no action bar.
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        // The extra must be present: a missing value makes the cast to Boolean throw.
        val isxieyi = intent.getSerializableExtra("isxieyi") as Boolean
        val title = if (isxieyi) R.string.action_config else R.string.action_privilege
        setTitle(title)
        val htmlName = if (isxieyi) "service" else "privilege"
        // 打开本地文件：Android Assets
        val path = "file:///android_asset/" + htmlName + ".html"
        // go(path) begins loading the asset at once; the settings below are then changed on the
        // same WebView.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(mLinearLayout, LinearLayout.LayoutParams(-1, -1))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(path)

        mAgentWeb.agentWebSettings.webSettings.apply {
            domStorageEnabled = true
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
            defaultTextEncodingName = "UTF-8"
            allowFileAccess = true
            allowContentAccess = true
            // Here, pages loaded from file URLs may read other files and content from any origin.
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            // 不加载cache中缓存的内容，即优先从服务器中下载资源，确保页面是最新的最新
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        mAgentWeb.webCreator.webView.let { webView ->
            webView.fitsSystemWindows = true
            webView.setBackgroundResource(android.R.color.transparent)
            webView.setBackgroundColor(resources.getColor(R.color.white, null))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home (up) item, enabled above, is handled here; it finishes the activity, and
        // every other item goes to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
