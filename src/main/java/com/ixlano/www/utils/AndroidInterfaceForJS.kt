/*
 * Connects JavaScript in an AgentWeb page to native app features. Each @JavascriptInterface method
 * takes a plain or JSON string from the page, which is parsed with fastjson, and does one of three
 * things: forwards the call to the hosting activity, stores or clears user data through BoxUtil,
 * or starts a WeChat or QQ share. Most methods that check their input return an empty string on
 * success and a Chinese error text otherwise, so the page reads the return value as a status.
 * Sharing several images is a round trip: sendfile sets the activity's images2Share list and
 * imagessize2Share count, and filedowned fills that list until it reaches the count.
 */
package com.ixlano.www.utils

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSON
import com.just.agentweb.AgentWeb
import com.ixlano.www.MainActivity
import com.ixlano.www.activity.BoxBaseActivity
import com.ixlano.www.app.RestartUtil
import com.ixlano.www.handler.HttpRequestHandler
import com.ixlano.www.handler.LoginHandler
import com.ixlano.www.modal.BoxAppLog
import app.doc.model.PdfInfo

import java.io.File
import java.io.FileOutputStream

/**
 * Keeps the web view wrapper and two contexts. mAppContext is used for storage, settings and
 * process-level calls. mContext is the activity whose screens and share APIs the bridge drives.
 */
class AndroidInterfaceForJS(
    agentWeb: AgentWeb,
    appContext: Context,
    context: Context
) {
    // 本地方法对象
    private val mAgentWeb: AgentWeb = agentWeb
    // context上下文
    private val mAppContext: Context = appContext
    /**
     * Almost every method casts this to MainActivity, BoxBaseActivity, AppCompatActivity or
     * Activity, so a context of another type makes those calls throw ClassCastException.
     */
    private val mContext: Context = context

    /**
     * 显示任务权限列表
     */
    @JavascriptInterface
    fun showPrivilege(parameters: String) {
        (mContext as MainActivity).showPrivilege(parameters.toBoolean())
    }

    /**
     * 在APP内部打开指定的CHAT房间
     */
    @JavascriptInterface
    fun openChatroom(parameters: String) {
        (mContext as MainActivity).openChat(parameters)
    }

    /**
     * 关闭APP
     */
    @JavascriptInterface
    fun exitapp() {
        RestartUtil.exit(mAppContext)
    }

    /**
     * 调用APP内置显示PDF文档模块<br></br>
     * 支持自定义文件名称，多页文档的特定页面显示<br></br>
     * 例如: showpdf({baseapp:"...",fileurl:"sgz/1022.pdf"， channel:"t7b46476e3f3e4b93b08a844d6da03125", pageno:2, filename:"名称"})
     *
     * @param parameters
     */
    @JavascriptInterface
    fun showpdf(parameters: String): String {
        var result = ""
        // This method has no try/catch, unlike callqqshare and sendfile, so an exception from
        // parsing or unboxing reaches the bridge call instead of becoming the parameter-error
        // text.
        val parameterOBJ = JSON.parseObject(parameters)
        if (parameterOBJ.containsKey("baseapp")) {
            val baseapp = parameterOBJ.getString("baseapp").trim()
            // baseapp must be non-blank after trimming and must pass BoxUtil.isValidUrl. Otherwise
            // the outer else branch sets the parameter-error text.
            if (0 != baseapp.length && BoxUtil.isValidUrl(baseapp)) {
                if (!parameterOBJ.containsKey("fileurl")) {
                    return "参数错误"
                }
                val fileurl = parameterOBJ.getString("fileurl").trim()
                if (fileurl.length == 0) {
                    return "参数错误"
                }
                // dataid must be present and non-null, because it is later unboxed with toInt().
                if (!parameterOBJ.containsKey("dataid")) {
                    return "参数错误"
                }
                if (parameterOBJ.getInteger("dataid") == null) {
                    return "参数错误"
                }
                // channel is only checked for blankness here; the untrimmed value is what gets
                // stored below.
                if (!parameterOBJ.containsKey("channel")) {
                    return "参数错误"
                } else {
                    val channel = parameterOBJ.getString("channel")
                    if (channel.trim() == "") {
                        return "参数错误"
                    }
                }
                val pdfInfo = PdfInfo()
                pdfInfo.filename = parameterOBJ.getString("filename")
                pdfInfo.baseapp = baseapp
                pdfInfo.fileurl = fileurl
                // The cache key drops the signature query, so one file fetched with different
                // signatures maps to one key. Example: "sgz/1022.pdf?sign=x" gives indexOf 8, plus
                // 4 is 12, and the key becomes "sgz/1022.pdf". A match at index 0 is ignored
                // because the check is position > 0.
                pdfInfo.filecachekey = fileurl
                var position = fileurl.indexOf(".pdf?sign")
                if (position > 0) {
                    position += 4
                    pdfInfo.filecachekey = fileurl.substring(0, position)
                }
                pdfInfo.channel = parameterOBJ.getString("channel")
                // pageno from the page is one-based and is stored zero-based: pageno 2 becomes
                // pageIndex 1. A missing pageno gives 0.
                pdfInfo.pageIndex = if (parameterOBJ.containsKey("pageno")) parameterOBJ.getInteger("pageno")
                    .toInt() - 1 else 0
                // The user id comes from local storage, not from the page parameters.
                pdfInfo.userid = BoxUtil.getUserid(mAppContext)
                pdfInfo.dataid = parameterOBJ.getInteger("dataid").toInt()
                // Each optional field is assigned only when its key is present; otherwise PdfInfo
                // keeps its own default.
                if (parameterOBJ.containsKey("menuurl")) pdfInfo.menuurl = parameterOBJ.getString("menuurl")
                if (parameterOBJ.containsKey("mid")) pdfInfo.mid = parameterOBJ.getString("mid")
                if (parameterOBJ.containsKey("sendable")) pdfInfo.sendable = parameterOBJ.getIntValue("sendable")
                if (parameterOBJ.containsKey("ispdf")) pdfInfo.ispdf = parameterOBJ.getBooleanValue("ispdf")
                if (parameterOBJ.containsKey("realfile")) pdfInfo.realfile = parameterOBJ.getString("realfile")
                if (parameterOBJ.containsKey("collected")) pdfInfo.collected = parameterOBJ.getIntValue("collected")
                (mContext as MainActivity).showpdfactivity(pdfInfo)
                // An empty result tells the page that the PDF screen was requested.
                result = ""
            } else {
                result = "参数错误"
            }
        } else {
            result = "参数错误"
        }
        return result

    }

    /**
     * 保存页面传入的缓存版本信息，并返回应用用户信息<br></br>
     * androidface.getuserinfo({"fbs":"fansview","imagebasic":"...","baseapp":"..."});
     *
     * @param parameters
     */
    @JavascriptInterface
    fun getuserinfo(parameters: String): String {
        val parameterOBJ = JSON.parseObject(parameters)
        // The whole parameter object is saved under BOX_CACHE_VERSION_KEY before the user info is
        // read, so the page's cache-version data is stored on every call.
        BoxUtil.saveCacheInfo(mAppContext, BoxUtil.BOX_CACHE_VERSION_KEY, parameterOBJ)
        val resultObj = BoxUtil.getUserInfo(mAppContext)
        return JSON.toJSONString(resultObj)
    }

    /**
     * 跳转到APP登录界面
     */
    @JavascriptInterface
    fun startLogin() {
        (mContext as MainActivity).jumpLogin()
    }

    /**
     * 用户登录后，JS调用此方法，保存用户名等信息
     * androidface.inituser({"id":"123","openid":"dfdfdfdfsfsdfsdf","vip":"普通","status":"启用","username":"user01","name":"张三","unionid":"dfdfdfdfsfsdfsdf20552144","wechat":"dfdfdfdfsfsdfsdf20552144","token":"dfdfdfdfsfsdfsdf20552144"});
     *
     * @param parameters {"id":"123","openid":"dfdfdfdfsfsdfsdf","vip":"普通","status":"启用"," username":"user01","name":"张三","unionid":"dfdfdfdfsfsdfsdf20552144","wechat":"dfdfdfdfsfsdfsdf20552144","token":"dfdfdfdfsfsdfsdf20552144"}
     */
    @JavascriptInterface
    fun inituser(parameters: String): String {
        val result: String
        val userInfo = JSON.parseObject(parameters)
        // Only the presence of an id key is checked. The whole object, including any token fields,
        // is saved as the user info.
        if (userInfo != null && userInfo.containsKey("id")) {
            BoxUtil.saveUserInfo(mAppContext, userInfo)
            result = ""
        } else {
            result = "参数错误"
        }
        return result
    }

    /**
     * 退出登录
     */
    @JavascriptInterface
    fun logout(parameters: String): String {
        val result: String
        val userInfo = JSON.parseObject(parameters)
        // The id value is used only as a presence check and is not compared with the stored user.
        if (userInfo != null && userInfo.containsKey("id")) {
            // Logout runs in order: the HTTP logout handler, then the local user reset, then
            // clearing the pusher info, then RestartUtil.exit.
            HttpRequestHandler.dealUserLogout(mAppContext)
            BoxUtil.resetUserInfo(mAppContext)
            BoxUtil.savePusherInfo(mAppContext, null)
            RestartUtil.exit(mAppContext)
            (mContext as BoxBaseActivity).reportDeviceInfo()
            result = ""
        } else {
            result = "参数错误"
        }
        return result
    }

    /**
     * 返回设备特征信息
     */
    @JavascriptInterface
    fun getdevice(parameters: String?): String {
        return BoxUtil.getcacheInfo(mAppContext, BoxUtil.BOX_CACHEDEVICE_KEY).toJSONString()
    }

    /**
     * Shares a link to WeChat friends or the timeline. Checks run in this order: version is
     * non-blank, baseapp is present, istimeline is present, the account is valid, and the share
     * icon is configured. Each failure ends with an error text.
     */
    @JavascriptInterface
    fun callwxshare(parameters: String): String {
        var result = ""
        val bridgeobj = JSON.parseObject(parameters)
        // target is read before any validation and stays null when the key is absent.
        var shareTarget = bridgeobj.getString("target")
        if (!bridgeobj.containsKey("version")) {
            result = "参数错误"
        } else {
            val version = bridgeobj.getString("version")
            if (version.trim().length == 0) {
                result = "参数错误"
            } else {
                if (!bridgeobj.containsKey("baseapp")) {
                    result = "参数错误"
                } else {
                    // 是否进行朋友圈分享
                    val shareisTimeline = bridgeobj.getBoolean("istimeline") ?: return "参数错误"
                    var timelineTitle = bridgeobj.getString("timelinetitle")
                    // For timeline shares, a missing or empty timelinetitle falls back to the
                    // wxtimeline system setting.
                    if (shareisTimeline && (timelineTitle == null || timelineTitle == "")) {
                        timelineTitle = BoxUtil.getSyssettingValue(mAppContext, "wxtimeline")
                    }
                    var shareTitle = bridgeobj.getString("sharetitle")
                    if (!shareisTimeline && shareTitle == null || shareTitle == "") {
                        shareTitle = BoxUtil.getSyssettingValue(mAppContext, "sharetitle")
                    }
                    var shareContent = bridgeobj.getString("sharecontent")
                    // Empty or missing share content falls back to the share system setting, for
                    // both friend and timeline shares.
                    if (shareContent == null || shareContent == "") {
                        shareContent = BoxUtil.getSyssettingValue(mAppContext, "share")
                    }
                    val userid = BoxUtil.getUserid(mAppContext)
                    // A negative user id means no stored account, and the method returns the
                    // no-valid-account text.
                    if (userid < 0) {
                        return "没有有效账户信息"
                    } else {
                        val type = bridgeobj.getString("type")
                        val iconBytes = BoxUtil.getShareIcon(mAppContext)
                        if (iconBytes == null) {
                            result = "分享图片配置错误"
                        } else {
                            // The icon comes from locally stored bytes decoded into a Bitmap. QQ
                            // sharing sends an image URL instead.
                            val icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.size)
                            // Unless type is exactly web, the target is formatted into
                            // SHAREURL_TEMPLATE with the server base, the bridge page name, the
                            // user id, the channel tag wx and the original target. With type web,
                            // the target is shared as given.
                            if (type == null || "web" != type) shareTarget = String.format(
                                BoxUtil.SHAREURL_TEMPLATE,
                                app.jsbridge.BoxUtil.serverUrl("https://www.sharebox.example/"),
                                "ixlano_bridge.html",
                                userid,
                                "wx",
                                shareTarget
                            )

                            // 分享给微信好友或朋友圈
                            WxManagerUtils.WxUrlShare(
                                shareTarget, if (shareisTimeline) timelineTitle else shareTitle, shareContent, icon,
                                if (shareisTimeline) WxManagerUtils.WECHAT_TIMELINE else WxManagerUtils.WECHAT_FRIEND, mContext
                            )
                            // Success here means the share was handed to WxManagerUtils; the
                            // outcome of the WeChat share is not returned to the page.
                            result = ""
                            val applog = BoxAppLog()
                            applog.baseapp = "https://www.sharebox.example/bxapiopenv2/open/"
                            // requestuser falls back to an empty string when dataid is missing.
                            applog.requestuser = bridgeobj.getString("dataid") ?: ""
                            applog.userid = BoxUtil.getUserid(mAppContext).toString()
                            applog.devicename = BoxUtil.getDeviceId(mAppContext, mContext)
                            applog.devicemodel = Build.MODEL //手机型号
                            applog.deviceversion = BoxUtil.getAppFullVersion(mAppContext)
                            applog.deviceplatform = BoxUtil.getPackageSign()
                            // The log entry tells timeline shares apart from friend shares through
                            // menuname.
                            applog.menuname =
                                if (shareisTimeline) BoxLogUtil.TIMELINE_LOG_TEXT else BoxLogUtil.TIMESENCE_LOG_TEXT
                            BoxLogUtil.sendlog(mAppContext, applog)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Shares a link through QQ. The whole body sits in a try/catch, so any exception, including a
     * parse failure or a failed activity cast, returns the parameter-error text.
     */
    @JavascriptInterface
    fun callqqshare(parameters: String): String {
        var result: String
        try {
            val bridgeobj = JSON.parseObject(parameters)
            if (bridgeobj != null) {
                // The QQ client check runs before any parameter is checked, so a device without QQ
                // gets the QQ-not-found text even when the input is bad.
                if (QQUtil.isQQClientAvailable(mAppContext)) {
                    val type = bridgeobj.getString("type")
                    var shareTarget = bridgeobj.getString("target")
                    if (!bridgeobj.containsKey("version")) {
                        result = "参数错误"
                    } else {
                        val version = bridgeobj.getString("version")
                        if (version.trim().length == 0) {
                            result = "参数错误"
                        } else {
                            if (!bridgeobj.containsKey("baseapp")) {
                                result = "参数错误"
                            } else {
                                val userid = BoxUtil.getUserid(mAppContext)
                                if (userid < 0) {
                                    result = "没有有效账户信息"
                                } else {
                                    var shareTitle = bridgeobj.getString("sharetitle")
                                    if (shareTitle == null || shareTitle == "") {
                                        shareTitle = BoxUtil.getSyssettingValue(mAppContext, "sharetitle")
                                    }
                                    var shareContent = bridgeobj.getString("sharecontent")
                                    if (shareContent == null || shareContent == "") {
                                        shareContent = BoxUtil.getSyssettingValue(mAppContext, "share")
                                    }
                                    val params = Bundle()
                                    params.putInt("req_type", 1)
                                    params.putString("title", shareTitle)
                                    params.putString("summary", shareContent)
                                    // The same link wrapping as the WeChat path, but with the
                                    // channel tag qq.
                                    if (type == null || "web" != type) shareTarget = String.format(
                                        BoxUtil.SHAREURL_TEMPLATE,
                                        app.jsbridge.BoxUtil.serverUrl("https://www.sharebox.example/"),
                                        "ixlano_bridge.html",
                                        userid,
                                        "qq",
                                        shareTarget
                                    )
                                    params.putString("targetUrl", shareTarget)
                                    // The share image is a URL built from the resolved server base
                                    // plus BOX_SHARE_ICON.
                                    params.putString(
                                        "imageUrl",
                                        app.jsbridge.BoxUtil.serverUrl("https://www.sharebox.example/") + BoxUtil.BOX_SHARE_ICON
                                    )
                                    params.putString("appName", BoxUtil.getAppName(mAppContext))
                                    val applog = BoxAppLog()
                                    applog.baseapp = "https://www.sharebox.example/bxapiopenv2/open/"
                                    applog.requestuser =
                                        if (bridgeobj.containsKey("dataid")) bridgeobj.getString("dataid") else ""
                                    // The log takes the user id from the page when given, else
                                    // from local storage. The WeChat path always uses the stored
                                    // id.
                                    applog.userid = if (bridgeobj.containsKey("userid")) bridgeobj.getString(
                                        "userid"
                                    ) else BoxUtil.getUserid(mAppContext).toString()
                                    applog.devicename = BoxUtil.getDeviceId(mAppContext, mContext)
                                    applog.devicemodel = Build.MODEL //手机型号
                                    applog.deviceversion = BoxUtil.getAppFullVersion(mAppContext)
                                    applog.deviceplatform = BoxUtil.getPackageSign()
                                    // This log is not sent here. It is passed to the QQUiListener
                                    // stored on the activity, which also receives the share
                                    // callbacks.
                                    applog.menuname = BoxLogUtil.QQSHARE_LOG_TEXT
                                    // 执行QQ分享操作
                                    (mContext as MainActivity).uiListener = QQUiListener(mAppContext, null, applog)
                                    (mContext as MainActivity).tencent!!.shareToQQ(
                                        mContext as Activity,
                                        params,
                                        (mContext as MainActivity).uiListener
                                    )
                                    // An empty result only means shareToQQ was called; the share
                                    // outcome goes to the listener.
                                    result = ""
                                }
                            }
                        }
                    }
                } else {
                    result = "没有找到手机QQ"
                }
            } else {
                result = "参数错误"
            }
        } catch (ex: Exception) {
            // Any failure in parsing, validation or the share call becomes the parameter-error
            // text.
            result = "参数错误"
        }

        return result
    }

    /**
     * The raw parameter string goes unparsed to the activity's payment handler.
     */
    @JavascriptInterface
    fun callpay(parameters: String) {
        (mContext as MainActivity).callPayAction(parameters)
    }

    @JavascriptInterface
    fun appfrom(): String {
        return BoxUtil.getPackageSign()
    }

    @JavascriptInterface
    fun appversion(): String {
        return BoxUtil.getVersionName(mAppContext)
    }

    @JavascriptInterface
    fun appquit() {
        // 正常退出
        (mContext as AppCompatActivity).finish()
        RestartUtil.exit(mAppContext)
    }

    @JavascriptInterface
    fun clearall(parameters: String): String {
        var result: String
        val userInfo = JSON.parseObject(parameters)
        // This clears more than logout does: it also clears stored permissions and cached PDF
        // files. It makes no HTTP logout call, then finishes the activity and exits.
        if (userInfo != null && userInfo.containsKey("id")) {
            BoxUtil.resetUserInfo(mAppContext)
            BoxUtil.savePusherInfo(mAppContext, null)
            BoxUtil.clearPermision(mAppContext)
            // 清除缓存PDF文件
            BoxUtil.clearCacheFiles(mAppContext)
            // 关闭界面
            (mContext as AppCompatActivity).finish()
            // 退出应用
            RestartUtil.exit(mAppContext)
            result = ""
        } else {
            result = "参数错误"
        }
        return result
    }

    @JavascriptInterface
    fun restartapp() {
        // 直接重启主界面
        RestartUtil.restart(mAppContext)
    }

    @JavascriptInterface
    fun permissions(parameters: String) {
        // 请求摄像头权限
        val data = JSON.parseObject(parameters)
        // Only a tp value of pz triggers the photo permission request. Null data, a missing tp or
        // any other value does nothing, and nothing is returned to the page.
        if (data != null && data.containsKey("tp")) {
            if ("pz" == data.getString("tp")) {
                PermissionHandler.requestPhotoPermissions(mContext as Activity)
            }
        }
    }

    @JavascriptInterface
    fun openwindow(url: String) {
        (mContext as MainActivity).showWeb(url)
    }

    @JavascriptInterface
    fun sendfile(parameters: String): String {
        var result = ""
        try {
            val data = JSON.parseObject(parameters)
            if (data == null) {
                result = "参数错误"
            } else {
                // files holds a JSON array as a string. Each entry must be a string passed to the
                // page's downblob function, and a non-string entry fails the as String cast and
                // ends in the catch.
                if (data.containsKey("files")) {
                    val files = JSON.parseArray(data.getString("files"))
                    // A single file is requested without touching images2Share. An empty array
                    // requests nothing and still returns an empty success string.
                    if (files.size == 1) {
                        mAgentWeb.jsAccessEntrace.quickCallJs(
                            "downblob",
                            files[0] as String
                        )
                    } else if (files.size > 1) {
                        // 初始化清空文件列表
                        (mContext as MainActivity).images2Share = ArrayList<File>()
                        (mContext as MainActivity).imagessize2Share =
                            files.size
                        // The list is reset and the expected count is set before any downblob
                        // call, because filedowned compares the list size with this count.
                        // Example: three files set the count to 3, and sharing starts when the
                        // third image is added.
                        for (file in files) {
                            mAgentWeb.jsAccessEntrace.quickCallJs(
                                "downblob",
                                file as String
                            )
                        }
                    }
                } else {
                    result = "参数错误"
                }
            }
        } catch (ex: Exception) {
            // Covers parse failures, a non-array files value and failed string casts.
            result = "参数错误"
        }
        return result
    }

    /**
     * Shares one image at once: the page's resetStatus is called first, then the base64 data is
     * decoded, written as a JPEG temp file and shared.
     */
    @JavascriptInterface
    @Throws(Exception::class)
    fun downfile(base64: String) {
        // 通过JS调用图片分享 FileShareUtils.base64ToPicture
        mAgentWeb.jsAccessEntrace.quickCallJs("resetStatus")
        // If externalCacheDir is null, File.createTempFile falls back to the default
        // temporary-file directory. The file name prefix is the current time in milliseconds.
        val bitmap = FileShareUtils(mAppContext).base64ToPicture(base64)
        // 创建临时图片文件
        val file = File.createTempFile(
            System.currentTimeMillis()
                .toString(), ".jpg", mAppContext.externalCacheDir
        )
        // 压缩处理
        val out = FileOutputStream(file)
        // Quality 100 is the highest JPEG quality, so the image is re-encoded with the least loss
        // but the largest file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
        // 直接分享
        (mContext as MainActivity).shareImageFile(file)
    }

    /**
     * Handles one image of a multi-file share. Each call writes a temp JPEG and appends it to the
     * activity's list, and sharing starts only when the list size equals imagessize2Share.
     */
    @JavascriptInterface
    @Throws(Exception::class)
    fun filedowned(base64: String) {
        val bitmap = FileShareUtils(mAppContext).base64ToPicture(base64)
        // 创建临时图片文件
        val file = File.createTempFile(
            System.currentTimeMillis()
                .toString(), ".jpg", mAppContext.externalCacheDir
        )
        // 压缩处理
        val out = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
        // 记录已下载的文件
        (mContext as MainActivity).images2Share.add(file)
        // 所有文件下载完成后统一分享
        if ((mContext as MainActivity).images2Share.size == (mContext as MainActivity).imagessize2Share) {
            // resetStatus runs only when the last expected image arrives, unlike downfile, which
            // calls it before decoding.
            mAgentWeb.jsAccessEntrace.quickCallJs("resetStatus")
            (mContext as MainActivity).shareFiles((mContext as MainActivity).images2Share)
        }
    }

    @JavascriptInterface
    fun removeFile(parameters: String): String {
        (mContext as MainActivity).trashFile("")
        return ""
    }

    @JavascriptInterface
    fun getServerApiPath(): String {
        // The base is resolved through app.jsbridge.BoxUtil.serverUrl, a different class from the
        // BoxUtil in this package.
        return app.jsbridge.BoxUtil.serverUrl("https://www.sharebox.example/bxapiopenv2/open/")
    }

    @JavascriptInterface
    fun wxAuth(parameters: String?): String {
        // 注册微信授权回调广播，并发起微信登录授权
        if (LoginHandler.receiver == null) {
            // The receiver is created and registered only once and kept in LoginHandler.receiver,
            // so repeated calls do not register duplicates. It is registered on the application
            // context for the authlogin action.
            LoginHandler.receiver = LoginHandler.WxAuthReceiver()
            mAppContext.registerReceiver(LoginHandler.receiver, IntentFilter("authlogin"))
        }
        // Returns at once after starting authorization; the result arrives later through the
        // registered receiver, not through this return value.
        WxManagerUtils.weChatAuth(mAppContext)
        return ""
    }
}
