/*
 * Posts the activity's sign marks for one PDF to the pdfmark/save endpoint under the base URL, and
 * asks the activity to save again with a higher retry count when the reply fails. It reads the PDF
 * info and the signs list from the activity. It builds a parameter map with one channel field, the
 * customer and data ids and a Base64 mark list, and sends the user's token as the tokenstr header.
 */
package app.activity.callback

import android.util.Base64
import app.jsbridge.BoxUtil
import com.alibaba.fastjson.JSON
import com.ixlano.www.utils.OkHttpRequestUtils
import com.ixlano.www.activity.SignSelectActivity

class SignSubmitTask(val activity: SignSelectActivity, val retry: Int = 0) : Runnable {

    override fun run() {

        var pdfInfo = activity._pdfInfor
        var param = HashMap<String, Any>()
        // A positive channeltp is sent as datatype; zero or below sends the channel name, Base64
        // encoded, as ch instead, so only one of the two keys is present.
        if (pdfInfo.channeltp > 0) {
            param["datatype"] = pdfInfo.channeltp
        } else {
            param["ch"] = Base64.encodeToString(pdfInfo.channel.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        }

        param["customerid"] = pdfInfo.userid
        param["dataid"] = pdfInfo.dataid
        var sb = StringBuilder()
        sb.append("[")
        // Builds text like [{p: 3},{p: 5, memo: "note"}]. An empty remark leaves out memo, and
        // commas go only between entries.
        for (x in 0..(activity.signs.size - 1)) {
            var item = activity.signs.get(x)

            if (item.signRemark == "") {
                sb.append("{p: ").append(item.pageNo).append("}")
            } else {
                // JSON.toJSONString quotes and escapes the remark, so quotes or line breaks inside
                // it stay within one string value.
                sb.append("{p: ").append(item.pageNo).append(", memo: ").append(JSON.toJSONString(item.signRemark)).append("}")
            }
            if (x < activity.signs.size - 1) {
                sb.append(",")
            }
        }
        sb.append("]")
        var marks = sb.toString()
        // Base64.DEFAULT wraps long output and ends with a newline, so the content value carries
        // line breaks.
        var b64 = Base64.encodeToString(marks.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        param["content"] = b64

        val userInfo = BoxUtil.getUserInfo(activity.applicationContext)

        var header = HashMap<String, String>()
        header["tokenstr"] = userInfo.getString("token");

        var host = BoxUtil.getBaseUrl(activity.applicationContext)
        var url = host + "pdfmark/save"
        val response = OkHttpRequestUtils.doPost(url, header, param.toString())
        try {
            var reply = JSON.parseObject(response)
            var status = reply.getString("status")
            // Any status other than "200", or a reply that fails to parse, falls back to
            // saveSignsAsync, at most three times.
            if ("200" != status) {
                // retry starts at 0 by default; each new request passes retry + 1, and once retry
                // is 3 or more no further save is asked for.
                if (retry < 3) activity.saveSignsAsync(retry + 1)
            }
        } catch (ex: Exception) {
            if (retry < 3) activity.saveSignsAsync(retry + 1)
            ex.printStackTrace()
        }
    }
}
