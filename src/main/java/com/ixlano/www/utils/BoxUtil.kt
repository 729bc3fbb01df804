/*
 * Keeps the app's local state as one JSON object in a single file under the app's files directory,
 * with most entries stored as nested JSON strings under fixed keys. Every read parses the whole
 * file, and every write reads it, changes one key and writes the full object back, so saving two
 * keys in a row keeps both. Around this store sit helpers that read package metadata, version and
 * icon, fetch and cache server settings over HTTP, build a device record and request runtime
 * permissions. A separate marker file records whether a permission step has been completed.
 */
package com.ixlano.www.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request

object BoxUtil {
    val needWexin:Boolean = false

    /**
     * Takes five arguments in order: two strings joined as the base, then sender, which must be an
     * integer because of %d (String.format throws on a string there), then the from and target
     * strings.
     */
    val SHAREURL_TEMPLATE: String = "%s%s?sender=%d&from=%s&target=%s"
    //分享页面的链接
    val SHARE_PAGE_URL_TEMPLATE: String = "%s/share/#/?%s"
    val BOX_USER_INFOR_KEY: String = "JIANZHUBOX_USER" //用户信息缓存键
    val BOX_CACHEFILES_KEY: String = "JIANZHUBOX_FILES" //缓存文件缓存键
    val BOX_CACHEDEVICE_KEY: String = "JIANZHUBOX_DEVICE" //设备信息缓存键
    val BOX_CACHE_VERSION_KEY: String = "JIANZHUBOX_VERSION" //版本信息缓存键
    val BOX_CACHEFILES_INDEX: String = "JIANZHUBOX_FILE_INDEX" //缓存文件索引
    val BOX_CACHE_SHARE_ICON: String = "JIANZHUBOX_SHAREICON" //分享的图标
    val BOX_CACHE_USER_PERMISION: String = "JIANZHUBOX_PERMISION" //用户权限
    val BOX_CACHE_SYSSETTING: String="JIANZHUBOX_SYSTEM_SETTING" //系统设置
    val BOX_SHARE_ICON: String="img/shareicon.png" //分享的图标
    val BOX_CACHE_NOTIFICATION_INDEX: String="JIANZHUBOX_NOTIFICATION_INDEX" //通知索引
    val BOX_USER_ID_KEY: String = "JIANZHUBOX_USER_ID" //用户ID缓存键
    val BOX_KEY_NOTICE_NOLONGER: String= "NOTICE_NOLONGER"
    val BOX_KEY_OF_PUSHER: String= "JIGUANG_PUSHER_REGID"
    val BOX_KEY_OF_PERMISSION_PRIVILAGE: String= "USER_PERMISSION_OF_PRIVILAGE_230413"

    val cachefile: String = "boxappcache.tmp"
    val permission: String = "boxapp_permission.tmp"

    val fullWapUrl: String = app.jsbridge.BoxUtil.serverUrl("https://www.boxapp.example/appwap/#/")
    val BOX_CACHE_IMAGE_FILES_KEY: String = "JIANZHUBOX_IMAGE_FILES"
    /**
     * Passed to ActivityCompat.requestPermissions so the activity's permission-result callback can
     * tell this request apart from others.
     */
    val REQUEST_CODE_PERMISSION: Int = 0x001

    fun isValidUrl(url:String):Boolean{
        return url.lowercase().startsWith("https://") || url.lowercase().startsWith("http://")
    }

    /**
     * A null path does nothing; whether mkdirs succeeds is not checked.
     */
    private fun mkdirs(dirs: String?) {
        if (dirs != null) {
            val file = File(dirs)
            if (!file.exists()) {
                file.mkdirs()
            }
        }
    }

    /**
     * On first use this creates an empty file. An IOException from createNewFile reaches the
     * caller, which is the private getcacheInfo, and that method catches it.
     */
    private fun getCacheFile(applicationContext: Context): File {
        val file = File(applicationContext.filesDir.absolutePath, cachefile)
        mkdirs(file.parent)
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    /**
     * A missing, empty or unparsable file reads as an empty store: a null parse result falls back
     * through the elvis, and any exception also yields a new empty object.
     */
    private fun getcacheInfo(applicationContext: Context): JSONObject {
        var json = JSONObject()
        json = try {
            val cacheFile = getCacheFile(applicationContext)
            JSON.parseObject(cacheFile.readText()) ?: json
        } catch (e: Exception) {
            JSONObject()
        }
        return json
    }

    /**
     * Values written by saveCacheInfo(context, key, value) are JSON strings, so they are parsed
     * back here. A missing key returns a new object that is not linked to the store, so changes to
     * it last only once they are saved under the same key.
     */
    fun getcacheInfo(applicationContext: Context, key: String): JSONObject {
        val json = getcacheInfo(applicationContext)
        if (json.containsKey(key)) {
            return JSON.parseObject(json.getString(key))
        }
        return JSONObject()
    }

    /**
     * The index is kept as a serialized array string by saveCacheFiles; if it has never been
     * saved, an empty array is returned.
     */
    fun getcacheFiles(applicationContext: Context): JSONArray {
        val json = getcacheInfo(applicationContext)
        if (json.containsKey(BOX_CACHEFILES_INDEX)) {
            return JSON.parseArray(json.getString(BOX_CACHEFILES_INDEX))
        }
        return JSONArray()
    }

    fun saveCacheFiles(applicationContext: Context,files: JSONArray){
        val json = getcacheInfo(applicationContext)
        json.put(BOX_CACHEFILES_INDEX,JSON.toJSONString(files))
        saveCacheInfo(applicationContext,json)
    }

    /**
     * Every value under BOX_CACHEFILES_KEY is cast to String and deleted as a file path, so the
     * values must be path strings. The map is then reset to an empty object and the index to "[]"
     * in one save.
     */
    fun clearCacheFiles(applicationContext: Context) {
        val json = getcacheInfo(applicationContext, BOX_CACHEFILES_KEY)
        json.values.forEach{
            File(it as String).delete()
        }
        val cacheInfo = getcacheInfo(applicationContext)
        cacheInfo.put(BOX_CACHEFILES_KEY, JSONObject())
        cacheInfo.put(BOX_CACHEFILES_INDEX,JSON.toJSONString(JSONArray()))
        saveCacheInfo(applicationContext, cacheInfo)
    }

    /**
     * Replaces the file's whole contents with json, so callers must pass the full store they read,
     * or other keys are lost.
     */
    private fun saveCacheInfo(applicationContext: Context, json: JSONObject) {
        val file = File(applicationContext.filesDir.absolutePath, cachefile)
        file.writeText(json.toString())
    }

    /**
     * Read-modify-write of one key: the value is stored as a JSON string, so readers must use
     * getcacheInfo(context, key) to get an object back.
     */
    fun saveCacheInfo(applicationContext: Context, cacheKey: String, value: JSONObject) {
        val json = getcacheInfo(applicationContext)
        json.put(cacheKey, JSON.toJSONString(value))
        saveCacheInfo(applicationContext,json)
    }



    /**
     * Cache-first lookup inside the system-setting map. Only the first call for a key goes to the
     * network, through the blocking getSysSetting, so that call must not run on the main thread.
     * Whatever comes back, including "" after a failure, is cached until clearSystemSetting runs.
     */
    fun getSyssettingValue(applicationContext: Context, cacheKey: String): String {
        val json = getcacheInfo(applicationContext, BOX_CACHE_SYSSETTING)
        val result:String
        if (json.containsKey(cacheKey)) {
            //已经存在
            result=json.getString(cacheKey)
        }else{
            //新请求
            result=getSysSetting(app.jsbridge.BoxUtil.serverUrl("https://www.boxapp.example/bxapiopenv2/open/getSetting/")+cacheKey)
            json.put(cacheKey,result)
            saveCacheInfo(applicationContext,BOX_CACHE_SYSSETTING, json)
        }
        return result
    }
    /**
     * Also drops the cached share icon. Each removal saves at once, and the second save writes an
     * object that already lacks the settings key.
     */
    fun clearSystemSetting(applicationContext: Context) {
        val json = getcacheInfo(applicationContext)
        if (json.containsKey(BOX_CACHE_SYSSETTING)) {
            json.remove(BOX_CACHE_SYSSETTING)
            saveCacheInfo(applicationContext,json)
        }
        if (json.containsKey(BOX_CACHE_SHARE_ICON)) {
            json.remove(BOX_CACHE_SHARE_ICON)
            saveCacheInfo(applicationContext,json)
        }

    }
    /**
     * The byte array is put directly, not as a nested JSON string, so getShareIcon reads it back
     * with getBytes.
     */
    fun saveShareIcon(applicationContext: Context, bytes: ByteArray) {
        val json = getcacheInfo(applicationContext)
        json.put(BOX_CACHE_SHARE_ICON,bytes)
        saveCacheInfo(applicationContext, json)
    }
    /**
     * A missing icon and an empty array both give null, so callers only see non-empty bytes.
     */
    fun getShareIcon(applicationContext: Context):ByteArray?{
        var bytes=getcacheInfo(applicationContext).getBytes(BOX_CACHE_SHARE_ICON)
        if(bytes!=null && bytes.count()>0){
            return bytes
        }
        return null
    }
    //保存极光推送的设备id
    fun savePusherInfo(applicationContext: Context, regId: String?) {
        val json = getcacheInfo(applicationContext)
        json.put(BOX_KEY_OF_PUSHER,regId)
        saveCacheInfo(applicationContext, json)
    }
    //获取极光推送的设备id
    fun getPusherInfo(applicationContext: Context):String?{
        val json = getcacheInfo(applicationContext)
        return json.getString(BOX_KEY_OF_PUSHER)
    }
    //保存权限划分状态
    fun savePrivilagePermission(applicationContext: Context, permission: Boolean) {
        val json = getcacheInfo(applicationContext)
        json.put(BOX_KEY_OF_PERMISSION_PRIVILAGE,permission)
        saveCacheInfo(applicationContext, json)
    }
    //获取权限划分状态
    fun getPrivilagePermission(applicationContext: Context):Boolean{
        val json = getcacheInfo(applicationContext)
        return json.getBoolean(BOX_KEY_OF_PERMISSION_PRIVILAGE) ?: false
    }
    //权限
    fun hasPermision(appContext: Context):Boolean {
        return File(appContext.filesDir.absolutePath, permission).exists()
    }
    fun  savePermision(appContext: Context){
        val file = File(appContext.filesDir.absolutePath, permission)
        file.writeText("ok")
    }
    fun clearPermision(appContext: Context){
        val file = File(appContext.filesDir.absolutePath, permission)
        file.delete()
    }
    fun QQInstalled(applicationContext: Context): Boolean{
        return QQUtil.isQQClientAvailable(applicationContext)
    }

    /**
     * With needWexin false, this returns true without any check.
     */
    fun WechatInstalled(applicationContext: Context): Boolean{
        if(needWexin){
            return WxManagerUtils.judgeCanGo(applicationContext)
        }
        return true
    }

    @Synchronized
    fun getUserid(applicationContext: Context):Int{
        var json = getcacheInfo(applicationContext, BOX_USER_INFOR_KEY)
        if (json.containsKey("id")) {
            return json.getInteger("id")
        }
        return 0
    }
    /**
     * Like saveUserInfo below, this stores userInfo under the user key and keeps every other
     * cached key.
     */
    @Synchronized
    fun setUserInfo(applicationContext: Context, userInfo: JSONObject) {
        saveCacheInfo(applicationContext, BOX_USER_INFOR_KEY, userInfo)
    }

    @Synchronized
    fun getAppName(appContext: Context):String?{
        try {
            val packageManager = appContext.packageManager
            val packageInfo = packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA);
            return packageInfo.metaData.getString("BOX_APP_NAME");
        }catch (e: Exception){
            e.printStackTrace();
        }
        return null;
    }

    @Synchronized
    fun getVersionName(appContext: Context): String {
        try {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            val versionName: String = packageInfo.versionName
            return versionName
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return getVersionCode(appContext).toString();
    }

    @Synchronized
    fun getVersionCode(appContext: Context): Long {
        var versionCode: Long = 0
        try {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            versionCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                packageInfo.versionCode.toLong()
            } else {
                packageInfo.longVersionCode
            }
            return versionCode
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return versionCode
    }

    @Synchronized
    fun getPackageName(appContext: Context): String? {
        var packageName:String? =null
        try {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            packageName = packageInfo.packageName
            return packageName
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null;
    }

    /**
     * Adds the cached vercode to the version name read as a number, e.g. 0.01 plus "2.5" gives
     * "2.51"; the version name must parse as a decimal for this to work. Before the page has
     * sent a vercode, it counts as 0.
     */
    @Synchronized
    fun getAppFullVersion(appContext: Context):String{
        var json = getcacheInfo(appContext, BOX_CACHE_VERSION_KEY)
        val vercode = json.getBigDecimal("vercode") ?: BigDecimal.ZERO
        val versionName = getVersionName(appContext)
        var  vername= BigDecimal(versionName)
        val sum = vercode.add(vername)
        return sum.toString()
    }

    @Synchronized
    fun getBitmap(appContext: Context):Bitmap{
        var applicationInfo: ApplicationInfo? = null
        var packageManager: PackageManager? = null
        try {
            packageManager = appContext.getPackageManager()
            applicationInfo = packageManager!!.getApplicationInfo(appContext.getPackageName(), 0) //获取应用信息
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val icon = packageManager!!.getApplicationIcon(applicationInfo!!) //得到图标
        return (icon as BitmapDrawable).bitmap
    }
    /**
     * Runs a blocking request on the calling thread, so it must not be called from the main
     * thread. Returns the "message" field only when "status" is "200", and an empty string on any
     * other status, on an I/O failure or on a body that is empty or not JSON.
     */
    @Synchronized
    fun getSysSetting(url:String):String{
        // A new client is built on every call. The Content-Type header is sent on a GET with no
        // body.
        val client = OkHttpClient()
        val request = Request.Builder().url(url).header("Content-Type", "application/json; charset=utf-8").build()
        val call = client.newCall(request)

        try {
            val response = call.execute()
            var body = response.body!!.string()
            val json = JSON.parseObject(body)
            if ("200" == json?.getString("status")) {
                return json.getString("message")
            }
        } catch (e: IOException) {
        } catch (e: JSONException) {
        }
        return ""
    }
    /**
     * Neither context is used: each call returns a new random id, "id" followed by the 32 hex
     * characters of a UUID with its dashes removed, so the value differs between calls unless a
     * caller stores it.
     */
    fun getDeviceId(appContext: Context,context: Context?):String{
        val deviceIdBuilder = StringBuilder()
        deviceIdBuilder.append("")
        try {
            val deviceId = UUID.randomUUID().toString().replace("-", "")
            if (deviceId.isNotEmpty()) {
                deviceIdBuilder.append("id").append(deviceId)
                return deviceIdBuilder.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deviceIdBuilder.append("id").append(UUID.randomUUID().toString().replace("-", ""))
        }
        return deviceIdBuilder.toString()
    }

    //请求必要的权限
    fun reqPermission(permissions:Array<String>,context: Context):Boolean{
        var reqPermissions = mutableListOf<String>()
        for (permission in permissions){
            val result: Int = PermissionChecker.checkSelfPermission(context, permission)
            if (result != PackageManager.PERMISSION_GRANTED){
                reqPermissions.add(permission)
            }
        }

        if(reqPermissions.size>0){
            ActivityCompat.requestPermissions(context as Activity, reqPermissions.toTypedArray(), REQUEST_CODE_PERMISSION);
        }

        return reqPermissions.size==0
    }

    /**
     * Each call overwrites the stored device record, including a newly generated deviceid. qq and
     * wx are stored as 1 or 0. The return check passes whenever deviceid is non-empty, which the
     * "id" prefix from getDeviceId ensures.
     */
    fun initialDeviceInfor(appContext: Context,activityContext: Context):Boolean{
        val device= JSONObject()
        device.put("qq",if(QQInstalled(appContext)) 1 else 0)
        device.put("wx",if(WechatInstalled(appContext)) 1 else 0)
        device.put("model",android.os.Build.MODEL)
        device.put("productor",android.os.Build.MANUFACTURER)
        device.put("brand",android.os.Build.BRAND)
        device.put("platform",getPackageSign())
        device.put("deviceid",getDeviceId(appContext,activityContext))
        saveCacheInfo(appContext, BOX_CACHEDEVICE_KEY, device)
        return  ""!=device.getString("deviceid")
    }
    /**
     * Stores an empty user object rather than removing the key, so getUserInfo returns {} and
     * getUserid returns 0.
     */
    fun resetUserInfo(appContext: Context) {
        saveCacheInfo(appContext, BOX_USER_INFOR_KEY, JSONObject())
    }
    fun saveUserInfo(appContext: Context, userinfo: JSONObject) {
        saveCacheInfo(appContext, BOX_USER_INFOR_KEY, userinfo)
    }
    fun getUserInfo(appContext: Context):JSONObject {
        return getcacheInfo(appContext, BOX_USER_INFOR_KEY)
    }

    /**
     * Returns a fixed string that initialDeviceInfor stores as the device's "platform" value.
     */
    fun getPackageSign(): String {
        return "华为市场"
    }
}
