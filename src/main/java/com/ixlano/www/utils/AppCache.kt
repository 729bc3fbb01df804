package com.ixlano.www.utils

import android.content.Context
import app.jsbridge.DiskCache
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray

/** The older screen's name for the file cache: the entries of app.jsbridge.DiskCache, read as JSON. */
class AppCache private constructor(private val cache: DiskCache) {
    /** The entry as a JSON array; null when it is missing or unreadable, or (dropped then) out of date. */
    fun getAsJSONArray(key: String): JSONArray? {
        val file = cache.getFileIndex().fileFor(key)
        if (!file.exists()) return null
        val text = file.readText()
        if (DiskCache.ExpiryHeader.isExpired(text)) {
            remove(key)
            return null
        }
        return try { JSON.parseArray(DiskCache.ExpiryHeader.strip(text)) } catch (e: Exception) { null }
    }

    /** The plug-in's PDF screen keeps its bookmarks here. */
    fun put(key: String, value: JSONArray) = cache.getFileIndex().fileFor(key).writeText(value.toJSONString())

    fun remove(key: String) = cache.removeEntry(key)

    companion object {
        @JvmStatic
        fun get(context: Context) = AppCache(DiskCache.getInstance(context))
    }
}
