/*
 * Shows a full-screen consent page that displays bundled HTML agreements in an AgentWeb view and
 * records the user's answer. onCreate lays the window out under the system bars, wires the two tab
 * labels to selectTab and loads the privilege page first. selectTab recolors the labels and
 * underlines and loads the matching asset page into the same web view. Agreeing stores a true flag
 * in the BoxUtil cache and closes this screen, while disagreeing, like the back button, finishes
 * every activity the application object lists and then kills the process.
 */
package com.ixlano.www

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.jsbridge.BoxUtil
import com.just.agentweb.AgentWeb
import com.ixlano.www.app.IxlaNoApp

class FirstActivity : AppCompatActivity(){
    private lateinit var mAgentWeb: AgentWeb
    /**
     * Parent that AgentWeb fills with its web view.
     */
    lateinit var mLinearLayout: FrameLayout

    lateinit var btnService: TextView
    lateinit var btnPrivilege: TextView
    lateinit var viewUnderLineService: View
    lateinit var viewUnderLinePrivilege: View
    /**
     * Tab 1 selects the service page and any other value selects privilege; the selected color
     * goes to both the label text and its underline, the other pair gets the default color.
     */
    fun selectTab(tab: Int) {
        val selectedColor = resources.getColor(R.color.colorHy, null)
        val defaultColor = resources.getColor(R.color.colorWhiteGrey, null)

        val jumpUrl = if (tab == 1){
            btnPrivilege.setTextColor(defaultColor)
            viewUnderLinePrivilege.setBackgroundColor(defaultColor)
            btnService.setTextColor(selectedColor)
            viewUnderLineService.setBackgroundColor(selectedColor)
            "service"
        }else{
            btnPrivilege.setTextColor(selectedColor)
            viewUnderLinePrivilege.setBackgroundColor(selectedColor)
            btnService.setTextColor(defaultColor)
            viewUnderLineService.setBackgroundColor(defaultColor)
            "privilege"
        }
        mAgentWeb.webCreator.webView.loadUrl("file:///android_asset/${jumpUrl}.html")
    }

    /**
     * mAgentWeb is lateinit, so calling this before onCreate has built it throws
     * UninitializedPropertyAccessException.
     */
    fun getMAgentWeb(): AgentWeb {
        return mAgentWeb
    }
    /**
     * Back finishes every activity in the application's list and then kills its own process, the
     * same exit path as the disagree button.
     */
    override fun onBackPressed() {
        (applicationContext as IxlaNoApp).activities.forEach { it.finish() }
        //进程杀死
        android.os.Process.killProcess(android.os.Process.myPid())
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both branches let the layout extend under the status bar, and with the transparent
        // status bar color the page runs edge to edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //Android 11 及以上让内容延伸到系统栏下
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.statusBarColor = Color.TRANSPARENT
        // The content view has to be set before the findViewById calls below can find anything.
        setContentView(R.layout.activity_first)
        mLinearLayout = findViewById(R.id.webview_layout_firstwindow)
        super.onCreate(savedInstanceState)
        val tvTitle: TextView = findViewById(R.id.tv_title)
        tvTitle.text = resources.getText(R.string.hb_choose_radio_1)
        btnService = findViewById(R.id.txt_button_userService)
        btnPrivilege = findViewById(R.id.txt_button_yinsixieyi)
        btnService.setText(SpannableStringBuilder().append(getResources().getText(R.string.btn_text_service)))
        btnPrivilege.setText(SpannableStringBuilder().append(getResources().getText(R.string.btn_text_privilege)))
        viewUnderLineService = findViewById(R.id.button_undeline_ofUser)
        viewUnderLinePrivilege = findViewById(R.id.button_undeline_yinsi)
        btnService.setOnClickListener {
            selectTab(1)
        }
        btnPrivilege.setOnClickListener {
            selectTab(2)
        }
        val btnOK: TextView = findViewById(R.id.txt_title_button_ok)
        btnOK.text = resources.getText(R.string.agree)
        btnOK.setOnClickListener {
            // The flag is put into the object returned by readCache and that same object is passed
            // to writeCache.
            BoxUtil.writeCache(
                    applicationContext,
                    BoxUtil.readCache(applicationContext).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) }
            )
            finish()
        }
        val btnNO: TextView = findViewById(R.id.txt_title_button_no)
        btnNO.text = resources.getText(R.string.disagree)
        btnNO.setOnClickListener {
            (applicationContext as IxlaNoApp).activities.forEach { it.finish() }
            //进程杀死
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // Builds the web view inside mLinearLayout at full size (-1 is MATCH_PARENT) and first
        // shows the same page selectTab(2) loads.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(mLinearLayout, LinearLayout.LayoutParams(-1, -1))
            .createAgentWeb()
            .ready()
            .go("file:///android_asset/privilege.html")

        mAgentWeb.agentWebSettings.webSettings.apply {
            domStorageEnabled = true
            textZoom = 100
            useWideViewPort = true
            setMediaPlaybackRequiresUserGesture(false)
            defaultTextEncodingName = "UTF-8"
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            cacheMode = WebSettings.LOAD_NO_CACHE

        }

        // Scroll bars are hidden, and colorMid shows wherever the page itself paints no
        // background.
        mAgentWeb.webCreator.webView.apply {
            fitsSystemWindows = true
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(resources.getColor(R.color.colorMid, null))
        }
    }
}
