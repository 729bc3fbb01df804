package app.jsbridge

import android.content.Context
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** A small file cache, one file a key, in the app's cache folder; it also names the local file server's host. */
class DiskCache private constructor(@JvmField val directory: File) {
    class ServerInfo(val host: String)

    class ScanResult {
        @JvmField val totalSize = AtomicLong()
        @JvmField val fileCount = AtomicInteger()
        @JvmField val lastUsageDates: MutableMap<File, Long> = Collections.synchronizedMap(HashMap())
    }

    inner class FileIndex {
        fun fileFor(key: String) = File(directory, key.hashCode().toString())
    }

    val scanResult = ScanResult()

    /** The host the local file server (IxlaNoApp) listens on. */
    val serverInfo: ServerInfo? = ServerInfo("127.0.0.1")

    fun getServer() = serverInfo

    fun getFileIndex() = FileIndex()

    /** Drops the entry of a key. */
    fun removeEntry(key: String) = getFileIndex().fileFor(key).delete()

    /** An entry may begin with "<saved at, ms>-<lifetime, s> ": it is expired once that lifetime is over. */
    object ExpiryHeader {
        private val header = Regex("^(\\d{13})-(\\d+) ")

        fun isExpired(text: String): Boolean {
            val match = header.find(text) ?: return false
            return System.currentTimeMillis() > match.groupValues[1].toLong() + match.groupValues[2].toLong() * 1000
        }

        fun strip(text: String) = text.replaceFirst(header, "")
    }

    companion object {
        private val instances = HashMap<String, DiskCache>()

        @JvmStatic
        fun getInstance(context: Context): DiskCache = synchronized(instances) {
            val dir = File(context.cacheDir, "DiskCache")
            instances.getOrPut(dir.absolutePath) {
                dir.mkdirs()
                DiskCache(dir).also { Thread(CacheSizeCalculator(it, it.scanResult)).start() }
            }
        }
    }
}
