package app.browser

import android.content.Context
import android.util.Base64
import android.util.Log
import app.jsbridge.HttpUtils
import c.a.a.a
import com.ixlano.www.fragment.BoxPdfViewer

/**
 * Fetches the bookmark marks for the open document from BASE_URL + "pdfmark/" + userid + "/" +
 * Base64(channel) + "/" + dataid, and replaces signMarks.
 */
class MarksLoader(private val mPdfViewer: BoxPdfViewer): Runnable {
    override fun run() {
        val ret = HttpUtils.get(mPdfViewer.mContext.applicationContext.getSharedPreferences(
            "BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("BASE_URL", "") + "pdfmark/" + mPdfViewer.pdfInfor.userid + "/" + Base64.encodeToString(mPdfViewer.pdfInfor.channel.toByteArray(), Base64.DEFAULT) +"/"+mPdfViewer.pdfInfor.dataid)
        try {
            // An empty response changes nothing, so the current marks and page numbers stay.
            if (ret != "") {
                val jsonObject = a.parseObject(ret)
                if ("200" == jsonObject.getString("status")) {
                    val marks = jsonObject.getJSONArray("data")
                    mPdfViewer.self.signMarks = mPdfViewer.parseSigns(marks)

                } else {
                    // Any status other than "200" clears the marks.
                    mPdfViewer.self.signMarks = ArrayList()
                }
                // Rebuilt after both branches so page numbers match the new marks.
                mPdfViewer.rebuildPageNumbers()

            }
        } catch (e: Exception) {
            // A parse failure is only logged, and signMarks keeps its previous value.
            Log.e("BoxWebview", "书签数据读取失败!")

        }
    }
}
