package app.main.callback.crash

import android.content.Context
import java.io.File

/**
 * Writes an uncaught exception to a file in the app's files folder and keeps the file's path in
 * the prefs "crash" under CRASH_FILE_NAME, where the next start finds it and uploads it.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    lateinit var mContext: Context
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        mContext = context
        // the handler before this one, which still ends the process
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler().takeIf { it !== this }
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        val crashFile = File(mContext.filesDir, "crash-" + System.currentTimeMillis() + ".log")
        crashFile.writeText(ex.stackTraceToString())
        mContext.getSharedPreferences("crash", Context.MODE_PRIVATE).edit()
            .putString("CRASH_FILE_NAME", crashFile.absolutePath).commit()
        defaultHandler?.uncaughtException(thread, ex)
    }

    companion object {
        private val instance = CrashHandler()

        @JvmStatic
        fun getInstance() = instance
    }
}
