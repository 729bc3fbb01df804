package com.module.ui.dialog

import android.app.Dialog

/** The loading dialog that waits for a WeChat sign-in. */
object LoadingDialog {
    private var dialog: Dialog? = null

    @JvmStatic
    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
