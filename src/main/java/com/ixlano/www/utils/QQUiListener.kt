/*
 * Handles the result callbacks of the Tencent sharing SDK. On success it sends up to two logs
 * through BoxLogUtil, one for each non-null argument. An error is printed, and a cancel is
 * ignored.
 */
package com.ixlano.www.utils

import android.content.Context
import com.ixlano.www.modal.BoxAppLog
import com.ixlano.www.modal.PDFInfor
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

open class QQUiListener(val appContext: Context, val data: PDFInfor?, val log: BoxAppLog?) : IUiListener {
    override fun onComplete(response: Any) {
        doComplete()
    }

    /**
     * This is kept protected and separate from onComplete so that a subclass overriding onComplete
     * can still send the same logs.
     */
    protected fun doComplete() {
        data?.let {
            BoxLogUtil.sendlog(appContext, it, BoxLogUtil.QQSHARE_LOG_TEXT)
        }
        log?.let {
            BoxLogUtil.sendlog(appContext, it)
        }
    }

    override fun onError(uiError: UiError) {
        println("调用失败！" + uiError.errorMessage)
    }

    override fun onCancel() {}
}
