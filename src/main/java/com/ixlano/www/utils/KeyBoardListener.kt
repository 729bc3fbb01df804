/*
 * Makes the activity's content view follow the soft keyboard by setting its height to the bottom
 * edge of the window's visible frame. assistActivity must run first, because it fills the shared
 * lateinit fields that every other method reads: the activity, the first child of the content
 * frame and that child's layout params. It registers resizeChildOfContent for every global layout
 * pass. possiblyResizeChildOfContent does the same resize, but only when computeUsableHeight
 * differs from usableHeightPrevious. The navigation bar checks and getNavHeight read system
 * resources and settings through the stored activity.
 */
package com.ixlano.www.utils

import android.app.Activity
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.get

/**
 * 功能 : 输入框随键盘从新布局工具类
 */
object KeyBoardListener {

    /**
     * activity 的布局，里面包含着输入框
     */
    lateinit var mChildOfContent: View

    /**
     * 上一次可视范围的高度
     */
    var usableHeightPrevious = 0

    /**
     * 输入框跟着键盘 就需要设置布局的高度 所以需要知道是布局属性
     */
    lateinit var frameLayoutParams: FrameLayout.LayoutParams

    lateinit var mActivity: Activity

    /**
     * Call after setContentView: get(0) throws if the content frame has no child yet, and the cast
     * at the end fails if the child's params are not FrameLayout params.
     */
    fun assistActivity(activity: Activity) {
        this.mActivity = activity
        //找出主容器；要注意Android的Content不是你设置的contentView.注意返回的是FrameLayout
        val content: FrameLayout = activity.findViewById(android.R.id.content)
        mChildOfContent = content.get(0)
        mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener { resizeChildOfContent() }
        frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
    }

    fun resizeChildOfContent() {
        val visibleFrame = Rect()
        mActivity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        // Uses the bottom rather than the height, because the content frame is measured from the
        // window top, so the status bar area stays included.
        frameLayoutParams.height = visibleFrame.bottom
        mChildOfContent.requestLayout()
    }

    fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        // Resizes only on a change, for example when an opening keyboard shrinks the visible frame
        // from 0..2000 to 0..1200, which makes the usable height 1200.
        if (usableHeightNow != usableHeightPrevious) {
            val visibleFrame = Rect()
            mActivity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
            frameLayoutParams.height = visibleFrame.bottom
            mChildOfContent.requestLayout()
        }
    }

    private fun isNavigationBarShowing(): Boolean {
        // Settings.Global needs API 17, so older devices and devices without a bar both report no
        // bar.
        if (!checkDeviceHasNavigationBar() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return false
        //navigationbar_is_min是导航栏是否隐藏的key
        var settingsName = "navigationbar_is_min"
        // Brands not listed keep the default key.
        when (Build.BRAND.uppercase()) {
            "HUAWEI" -> settingsName = "navigationbar_is_min"
            "XIAOMI" -> settingsName = "force_fsg_nav_bar"
            "VIVO" -> settingsName = "navigation_gesture_on"
            "OPPO" -> settingsName = "navigation_gesture_on"
        }
        //是否全面屏
        val isFullScreen = mActivity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == WindowManager.LayoutParams.FLAG_FULLSCREEN
        // A value of 0, which is also the default when the key is absent, counts as the bar
        // showing, unless the window has FLAG_FULLSCREEN.
        return Settings.Global.getInt(mActivity.contentResolver, settingsName, 0) == 0 && !isFullScreen;
    }

    //获取是否存在NavigationBar
    private fun checkDeviceHasNavigationBar(): Boolean {
        var hasNavigationBar = false
        val resources: Resources = mActivity.resources
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        if (id > 0)
            hasNavigationBar = resources.getBoolean(id)

        // The qemu.hw.mainkeys property overrides the resource value: "1" means no bar and "0"
        // forces one. It is read by reflection, and any failure keeps the resource value.
        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getProperty = systemPropertiesClass.getMethod("get", String::class.java)
            val navBarOverride = getProperty.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
            if ("1" == navBarOverride)
                hasNavigationBar = false
            else if ("0" == navBarOverride)
                hasNavigationBar = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return hasNavigationBar
    }

    //获取导航栏高度
    public fun getNavHeight(): Int {
        val res: Resources = mActivity.resources
        val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
        // Returns 0 when the system defines no such dimension.
        return if (resourceId > 0) {//获取NavigationBar的高度
            res.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * 计算当前可视区域
     */
    fun computeUsableHeight(): Int {
        val visibleFrame = Rect()
        //当前可视区域
        mChildOfContent.getWindowVisibleDisplayFrame(visibleFrame)
        // Unlike resizeChildOfContent, this subtracts the top, so a frame from 60 to 1200 gives
        // 1140.
        return visibleFrame.bottom - visibleFrame.top
    }
}
