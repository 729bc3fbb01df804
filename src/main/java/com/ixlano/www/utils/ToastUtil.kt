/*
 * Keeps one app-wide toast built from the application context and reuses it for each message by
 * changing its text. create must run before show, or the lateinit fields throw on first access.
 */
package com.ixlano.www.utils

import android.app.Application
import android.content.Context
import android.widget.Toast

object ToastUtil {

    lateinit var mContext: Context
    lateinit var mToast: Toast
    public fun create(application: Application) {
        mContext = application.applicationContext
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG)
    }


    public fun show(msg: String) {
        mToast.setText(msg)
        mToast.show()
    }
}
