/*
 * The GET result is used directly as a string. A non-empty reply sets signMarks and then rebuilds
 * the page numbers, while an empty reply leaves both untouched.
 */
package app.browser

import android.content.Context
import android.util.Base64
import android.util.Log
import com.alibaba.fastjson.JSON
import com.ixlano.www.utils.OkHttpRequestUtils
import com.ixlano.www.fragment.BoxPdfViewer

/**
 * Fetches the bookmark marks for the open document from BASE_URL + "pdfmark/" + userid + "/" +
 * Base64(channel) (URL-safe, one line) + "/" + dataid, and replaces signMarks.
 */
class MarksLoader(private val mPdfViewer: BoxPdfViewer): Runnable {
    override fun run() {
        // The channel is URL-safe Base64 with no line breaks, so it fits in one path segment.
        val response = OkHttpRequestUtils.doGet(mPdfViewer.mContext.applicationContext.getSharedPreferences(
            "BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("BASE_URL", "") + "pdfmark/" + mPdfViewer.getPdfInfor().userid + "/" + Base64.encodeToString(mPdfViewer.getPdfInfor().channel.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) +"/"+mPdfViewer.getPdfInfor().dataid)
        try {
            // On an empty response, signMarks keeps its old value and rebuildPageNumbers is not
            // called.
            if (response != "") {
                val jsonObject = JSON.parseObject(response)
                if ("200" == jsonObject.getString("status")) {
                    val marks = jsonObject.getJSONArray("data")
                    mPdfViewer.signMarks = mPdfViewer.parseSigns(marks)

                } else {
                    // Any status other than "200" clears the marks rather than keeping the old
                    // ones.
                    mPdfViewer.signMarks = ArrayList()
                }
                mPdfViewer.rebuildPageNumbers()

            }
        } catch (e: Exception) {
            // JSON errors and failures in parseSigns or rebuildPageNumbers are only logged, so
            // signMarks may already be replaced without a rebuild.
            Log.e("BoxWebview", "书签数据读取失败!")

        }
    }
}
