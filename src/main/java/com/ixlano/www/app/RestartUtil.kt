package com.ixlano.www.app

import android.content.Context
import android.content.Intent

object RestartUtil {
    /** Finishes every activity and ends the process. */
    fun exit(context: Context) {
        val app = context.applicationContext as IxlaNoApp
        ArrayList(app.activities).forEach { it.finish() }
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /** Starts the program again from its launcher activity, then exits. */
    fun restart(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        exit(context)
    }
}
