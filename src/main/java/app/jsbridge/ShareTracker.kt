/*
 * Posts usage records to the server's box/req path in the background, each through a new
 * StringRequestTask whose callback ignores the reply. Both methods fill the same seven keys into a
 * map and send the map's toString form as the request body. The device model always comes from
 * Build.MODEL, while the other values come from the passed record or from BoxUtil.
 */
package app.jsbridge

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import app.doc.model.PdfInfo
import app.doc.model.ShareInfo

object ShareTracker {

    fun sendLog(appContext: Context, log: ShareInfo) {
        val postTask = StringRequestTask(appContext, object : StringRequestTask.StringCallback {
            override fun onStringResult(result: String) {}
        })
        val params = HashMap<String, String>()
        params["userid"] = log.userid
        params["devicename"] = log.devicename
        params["requestuser"] = log.requestuser
        params["devicemodel"] = Build.MODEL
        params["deviceversion"] = log.deviceversion
        params["deviceplatform"] = log.deviceplatform;
        params["menuname"] = log.menuname;

        // The base URL is read from the BOX_SHARE_SHARESPACE preferences under BASE_URL, whereas
        // sendPdfLog takes it from BoxUtil.getBaseUrl.
        postTask.execute("post",
            appContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("BASE_URL", "").toString()+"box/req",
            params.toString())
    }
    fun sendPdfLog(appContext: Context, pdfInfo: PdfInfo,operation:String) {
        val postTask = StringRequestTask(appContext, object : StringRequestTask.StringCallback {
            override fun onStringResult(result: String) {}
        })
        val params = HashMap<String, String>()
        // The PDF's dataid fills both userid and requestuser.
        params["userid"] = pdfInfo.dataid.toString()
        params["requestuser"] = pdfInfo.dataid.toString()
        params["devicemodel"] = Build.MODEL
        params["deviceversion"] = BoxUtil.getWebVersion(appContext)
        params["deviceplatform"] = "应用宝"
        params["devicename"] = BoxUtil.getDeviceId(appContext)
        // For example, operation "open", channelkey "c1" and filename "a.pdf" give "open:c1-a.pdf".
        params["menuname"] = String.format("%s:%s-%s",operation,pdfInfo.channelkey,pdfInfo.filename)

        postTask.execute("post",
            BoxUtil.getBaseUrl(appContext)+"box/req",
            params.toString())
    }
}
