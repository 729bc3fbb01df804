/*
 * Wraps the app's server calls for session and settings state: methods read the stored user
 * through BoxUtil, call the remote API on a worker thread, and write the results back through
 * BoxUtil. Login checks report to a Handler passed in by the caller, using message what 0 for
 * online and 1 for logged out or forced offline. checkUserStatus either answers at once or hands
 * off to appOnlineCheck. A failed online check also clears the stored user, so a 1 means the local
 * login is already gone. loadSystemSettings clears the cached settings first and then refills them
 * in the background.
 */
package com.ixlano.www.handler

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Message
import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.ixlano.www.utils.AsynTaskBitmap
import com.ixlano.www.utils.BoxUtil
import com.ixlano.www.utils.OkHttpRequestUtils

import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * 网络请求类
 */
object HttpRequestHandler {

    /**
     * 检查网络状态
     * @param appContext
     * @return false 不能获得网络  true 可以获得网络
     */
    fun checkNetWorkStatus(appContext: Context): Boolean {
        var flag = false
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // getNetworkCapabilities returns null when there is no active network, so a null result
        // means there is no connection.
        val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        if (networkCapabilities != null) {
            flag = true
        }
        return flag
    }




    /**
     * 检查用户的登录 和在线的状态
     *  0 表示 正常  在线
     *  1 表示未登录或被强制下线
     */
    fun checkUserStatus(applicationContext: Context, refreshHandler: Handler) {
        val userid = BoxUtil.getUserid(applicationContext)
        val pusherid = BoxUtil.getPusherInfo(applicationContext)
        // Only a user id above 0 counts as logged in. When no push id is stored, the server is not
        // asked and the user is reported online right away, on the caller's thread.
        if (userid > 0) {//已登录
            if (!pusherid.isNullOrBlank()) {//推送id存在
                //请求更新用户的状态
                appOnlineCheck(applicationContext,refreshHandler)
            } else {
                //推送id不存在时按在线处理
                sendFreshHandleMessage(refreshHandler, 0)
            }
        } else {
            //用户id不大于0，表示未登陆
            sendFreshHandleMessage(refreshHandler, 1)
        }
    }



    /**
     * 刷新用户信息
     */
    fun refreshUserInfo(applicationContext: Context){
        val exec = Executors.newCachedThreadPool()
        exec.execute {
            val user = BoxUtil.getUserInfo(applicationContext)
            val hashMap = HashMap<String, Any>()
            hashMap["tokenstr"] = user.getString("token")
            // The stored token goes in the body as tokenstr; if the stored user has no token, the
            // value is null.
            val respStr = OkHttpRequestUtils.doPost("https://www.buildbox.example/bxapiopenv2/open//getInfo",hashMap,"")
            try {
                val respJson = JSONObject.parseObject(respStr)
                // The status is compared as a string, so only "200" replaces the stored user. Any
                // other status, or a parse error swallowed below, leaves the saved info unchanged.
                if("200" == respJson.getString("status")){
                    val userJson = respJson.getJSONObject("data")
                    BoxUtil.saveUserInfo(applicationContext,userJson)
                }
            }catch (e:Exception){
            }
        }
    }




    /**
     * 查询用户的状态并修改
     */
    fun userStatusCheck(context: Context, userid: Int, rid: String,refreshHandler: Handler) {
        val exec = Executors.newCachedThreadPool()
        exec.execute {
            val statusResponse = OkHttpRequestUtils.doGet("https://www.buildbox.example/bxapiopenv2/open//status/" + userid)
            try{
                val result = JSONObject.parseObject(statusResponse)
                Log.d("MainActivity",result.getString("regid") +" => "+rid)
                val appStatus = result.getInteger("appsts")
                // Reports online only when appsts is missing or non-zero and the regid matches
                // rid. For example, appsts 1 with a matching regid sends 0, while appsts 0 sends 1
                // even if the regid matches.
                if ((appStatus == null || appStatus != 0) && rid == result.getString("regid")) { //在线且推送id一致
                    sendFreshHandleMessage(refreshHandler, 0);//正常在线
                }else{
                    //清除缓存中的登陆信息
                    BoxUtil.resetUserInfo(context)
                    sendFreshHandleMessage(refreshHandler, 1)
                }
            }catch(e:Exception){
                sendFreshHandleMessage(refreshHandler, 1)
            }
        }
    }


    /**
     * APP登陆状态校验
     */
    fun appOnlineCheck(context: Context,refreshHandler: Handler){
        val exec = Executors.newCachedThreadPool()
        exec.execute {
            val user = BoxUtil.getUserInfo(context)
            val hashMap = HashMap<String,Any>()
            hashMap["tokenstr"] = user.getString("token")
            val respStr = OkHttpRequestUtils.doPost("https://www.buildbox.example/bxapiopenv2/open//apponline",hashMap,"")
            // Only a body that is exactly "true" counts as online; any other body, including null,
            // clears the login.
            if("true".equals(respStr)){
                sendFreshHandleMessage(refreshHandler,0)
            }else{
                //清除缓存中的登陆信息
                BoxUtil.resetUserInfo(context)
                sendFreshHandleMessage(refreshHandler, 1)
            }
        }
    }






    /**
     * 通知服务端用户退出登录
     */
    fun dealUserLogout(applicationContext: Context) {
        val userid = BoxUtil.getUserid(applicationContext)
        // Read now: the caller clears the stored user right after this call.
        val user = BoxUtil.getUserInfo(applicationContext)
        // With no logged-in user, nothing is sent to the server.
        if (userid > 0) {
            val exec = Executors.newCachedThreadPool()
            exec.execute {
                val map = HashMap<String, Any>()
                map["id"] = userid
                map["appsts"] = 0
                val hashMap = HashMap<String, Any>()
                hashMap["tokenstr"] = user.getString("token")
                // The request is fire-and-forget: the result is only logged, and a failure is not
                // retried or reported.
                val logoutResult = OkHttpRequestUtils.doPost(app.jsbridge.BoxUtil.serverUrl("https://www.buildbox.example/bxapiopenv2/open/exit"),hashMap,map.toString())
                Log.d("MainActivity", "user logouted " + logoutResult)
            }
        }
    }


    /**
     * 给主进程发送刷新数据的消息
     */
    fun sendFreshHandleMessage(refreshHandler: Handler, what: Int) {
        // The message is queued on the handler's own looper thread, so workers can report results
        // without touching the UI thread directly.
        val message = Message()
        message.what = what
        refreshHandler.sendMessage(message)
    }


    /**
     * 加载系统设置
     */
    fun loadSystemSettings(appContext: Context) {
        // This runs on the caller's thread before the fetch starts, so readers see no settings
        // until the background save below finishes.
        BoxUtil.clearSystemSetting(appContext)
        val exec = Executors.newCachedThreadPool()
        exec.execute {
            //店家分享 分享标题 微信朋友圈安卓分享标题 域名 分享图标
            val settings = arrayOf("share", "sharetitle", "wxtimeline", "domain","shareIcon")
            val ret = JSONObject()
            // Each key is fetched in turn and stored under its own name, so the cached JSON has
            // exactly these five keys.
            for (i in settings.indices) {
                val setting = settings[i]
                val value = BoxUtil.getSysSetting("https://www.buildbox.example/bxapiopenv2/open/getSetting/" + setting)
                ret.put(setting, value)
            }
            //缓存
            BoxUtil.saveCacheInfo(appContext, BoxUtil.BOX_CACHE_SYSSETTING, ret)
            //获取公共分享图标
            val shareIconUrl = ret.getString("shareIcon");
            // The icon download starts only when the shareIcon value is not the empty string; the
            // decoded bitmap is stored as PNG bytes.
            if("" != shareIconUrl){
                AsynTaskBitmap(appContext,object : AsynTaskBitmap.getResult{
                    override fun getResults(bitmap: Bitmap) {
                        val bos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        BoxUtil.saveShareIcon(appContext, bos.toByteArray())
                    }
                }).execute(shareIconUrl)

            }

        }

    }
}
