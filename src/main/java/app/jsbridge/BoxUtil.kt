/*
 * Keeps app state in two stores: a JSON object in boxappcache.tmp under filesDir, whose values are
 * themselves JSON text, and string entries in the BOX_SHARE_SHARESPACE shared preferences.
 * readCache and writeCache move the whole file at once. So getCacheEntry parses one key out of a
 * fresh read, and putCacheEntry rewrites every key after changing one. The user and file-index
 * helpers sit on the cache file. The version and app-name helpers read the package manager and
 * fall back to 0 or null when it throws.
 */
package app.jsbridge

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.io.File
import java.util.UUID

object BoxUtil {

	// 读取userinfo信息
	fun getUserInfo(appContext: Context): JSONObject {
		return getCacheEntry(appContext, "JIANZHUBOX_USER")
	}

	@Synchronized
	fun getUserId(applicationContext: Context): Int {
		val userinfo = getCacheEntry(applicationContext, "JIANZHUBOX_USER")
		if (userinfo.containsKey("id")) {
			return userinfo.getInteger("id")
		}
		// With no stored "id", for example after clearUserInfo saved an empty object, the result
		// is 0.
		return 0
	}

	@Synchronized
	fun getVersionCode(appContext: Context): Long {
		try {
			val versionInfo: PackageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
			return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				versionInfo.versionCode.toLong()
			} else {
				versionInfo.longVersionCode
			}
		} catch (e: Exception) {
			e.printStackTrace()
			return 0
		}
	}

	@Synchronized
	fun getVersionName(appContext: Context): String {
		try {
			val versionInfo: PackageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
			return versionInfo.versionName
		} catch (e: Exception) {
			e.printStackTrace()
			// If the package lookup throws, the name falls back to the version code as text, which
			// is "0" when that lookup fails as well.
			return getVersionCode(appContext).toString()
		}
	}

	@Synchronized
	fun getWebVersion(appContext: Context): String {
		// A missing "vercode" counts as zero. The result is vercode plus the app's versionName,
		// e.g. 0.3 + "1.2" gives "1.5", and a name that is not a single decimal number, such as
		// "1.2.3", throws NumberFormatException.
		val webVersionRead = getCacheEntry(appContext, "JIANZHUBOX_VERSION").getBigDecimal("vercode") ?: java.math.BigDecimal.ZERO

		val appVersion = getVersionName(appContext)
		val appVersionNumber = appVersion.toBigDecimal()
		val webVersion = webVersionRead.add(appVersionNumber).toString()
		return webVersion
	}

	@Synchronized
	fun getAppName(appContext: Context): String? {
		try {
			val info = appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
			// metaData is null when the manifest declares no meta-data, and the exception that
			// follows is caught so the method returns null.
			val metaData = info.metaData
			return metaData.getString("BOX_APP_NAME")
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	/**
	 * Returns "id" followed by the 32 hex digits of a new random UUID, so each call yields a
	 * different 34-character value and nothing is stored.
	 */
	fun getDeviceId(appContext: Context): String {
		val stringBuilder = StringBuilder()
		stringBuilder.append("")
		try {
			val randomId = UUID.randomUUID().toString().replace("-", "")
			if (randomId.isNotEmpty()) {
				stringBuilder.append("id").append(randomId)
				return stringBuilder.toString()
			}
		} catch (e: Exception) {
			e.printStackTrace()
			stringBuilder.append("id").append(UUID.randomUUID().toString().replace("-", ""))
		}
		return stringBuilder.toString()
	}

	fun getFileIndex(applicationContext: Context): JSONArray {
		val cacheMap = readCache(applicationContext)
		if (cacheMap.containsKey("JIANZHUBOX_FILE_INDEX")) {
			return JSON.parseArray(cacheMap.getString("JIANZHUBOX_FILE_INDEX"))
		}
		return JSONArray()
	}

	fun getShareIconBytes(applicationContext: Context): ByteArray? {
		val cacheMap = readCache(applicationContext)
		val shareImageData = cacheMap.getBytes("JIANZHUBOX_SHAREICON")
		if (shareImageData != null && shareImageData.isNotEmpty()) {
			return shareImageData
		}
		return null
	}

	fun getBaseUrl(appContext: Context): String {
		return getSharedPrefValue(appContext, "BASE_URL")
	}

	fun getHomeDomainUrl(appContext: Context): String {
		return getSharedPrefValue(appContext, "HOME_DOMAIN_URL")
	}

	fun getWapUrl(appContext: Context): String {
		return getSharedPrefValue(appContext, "READ__WAP__URL")
	}

	// The system property ixlano.server, when set, takes the place of a placeholder host such as https://www.home-domain.example/
	fun serverUrl(url: String): String {
		val server = System.getProperty("ixlano.server") ?: return url
		return url.replace(Regex("^https://www\\.[a-z-]+\\.example/"), server)
	}

	fun getSharedPrefValue(appContext: Context, keyStr: String): String {
		return appContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString(keyStr, "").toString()
	}

	// 读取缓存文件指定 键 对应的json对象
	fun getCacheEntry(applicationContext: Context, key: String): JSONObject {
		val cacheMap = readCache(applicationContext)
		// Each call rereads and reparses the whole file, and a missing key gives a new empty
		// object that is not saved.
		if (cacheMap.containsKey(key)) {
			return JSON.parseObject(cacheMap.getString(key))
		}
		return JSONObject()
	}

	// 设置缓存文件指定 键 对应的json对象
	fun putCacheEntry(applicationContext: Context, key: String, value: JSONObject) {
		// Read, change one key, write back: the write replaces the whole file, so every other key
		// must come from this read.
		val saveDataMap = readCache(applicationContext)
		saveDataMap.put(key, JSON.toJSONString(value))
		writeCache(applicationContext, saveDataMap)
	}

	fun clearUserInfo(appContext: Context) {
		putCacheEntry(appContext, "JIANZHUBOX_USER", JSONObject())
	}

	fun readCache(context: Context): JSONObject {
		try {
			val appCacheFile = File(context.filesDir.absolutePath, "boxappcache.tmp")
			if (!appCacheFile.parent.isNullOrEmpty()) {
				val cacheFileDir = File(appCacheFile.parent.toString())
				if (!cacheFileDir.exists()) {
					cacheFileDir.mkdirs()
				}
			}
			// A newly created file is empty, so JSON.parseObject returns null and the caller gets
			// an empty object; any I/O or parse error ends the same way.
			if (!appCacheFile.exists()) {
				appCacheFile.createNewFile()
			}
			val mapStr = appCacheFile.readText(Charsets.UTF_8)
			return JSON.parseObject(mapStr) ?: JSONObject()
		} catch (e: Exception) {
		}
		return JSONObject()
	}

	fun writeCache(context: Context, json: JSONObject) {
		val appCacheFile = File(context.filesDir.absolutePath, "boxappcache.tmp")
		appCacheFile.writeText(json.toString(), Charsets.UTF_8)
	}

	// 设置共享参数 BOX_SHARE_SHARESPACE 里的 keyStr 对应的值value
	fun putSharedPref(appContext: Context, keyStr: String, value: String) {
		val shareEditor = appContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).edit()
		shareEditor.putString(keyStr, value)
		// apply writes to disk in the background, but the new value can be read from these
		// preferences at once.
		shareEditor.apply()
	}
}
