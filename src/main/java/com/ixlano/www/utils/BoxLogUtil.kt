/*
 * Sends usage-log records to a server as fire-and-forget POST requests through AsynTaskTypelist
 * with an empty result callback. One overload copies fields from a BoxAppLog; the other builds
 * them from a PDFInfor, the device and the app, naming the action by operation, channel key and
 * file name. Each request goes to baseapp plus box/req only when BoxUtil.isValidUrl accepts
 * baseapp; otherwise nothing is sent. The text constants are labels for share and camera actions.
 */
package com.ixlano.www.utils

import android.content.Context
import android.os.Build
import com.ixlano.www.modal.BoxAppLog
import com.ixlano.www.modal.PDFInfor

object BoxLogUtil {
    val TIMELINE_LOG_TEXT="微信朋友圈分享"
    val TIMESENCE_LOG_TEXT="微信好友分享"
    val QQSHARE_LOG_TEXT="QQ好友分享"
    val FILESHARE_LOG_TEXT="文件分享"
    val CAMERA_CALL_LOG_TEXT="调用系统拍照功能"

    fun sendlog(appContext:Context,log:BoxAppLog){
        val typelist = AsynTaskTypelist(appContext, object : AsynTaskTypelist.getResult {
            override fun getResults(result: String) {
            }
        })
        // The body sent is this map's toString text, such as {userid=7, menuname=open}, with keys
        // in hash order rather than insertion order.
        val boxparamsMap = HashMap<String, Any?>()

        boxparamsMap.put("userid", log.userid)
        boxparamsMap.put("devicename", log.devicename)
        boxparamsMap.put("requestuser", log.requestuser)
        // Device model comes from the running device, not from the log object.
        boxparamsMap.put("devicemodel", Build.MODEL)
        boxparamsMap.put("deviceversion", log.deviceversion)
        boxparamsMap.put("deviceplatform", log.deviceplatform)
        boxparamsMap.put("deviceversion", log.deviceversion)
        boxparamsMap.put("menuname", log.menuname)
        if (BoxUtil.isValidUrl(log.baseapp)){
            typelist.execute("post", app.jsbridge.BoxUtil.serverUrl(log.baseapp+"box/req"), boxparamsMap.toString())
        }
    }

    fun sendlog(appContext:Context,pdfdata:PDFInfor,operation:String){
        val typelist = AsynTaskTypelist(appContext, object : AsynTaskTypelist.getResult {
            override fun getResults(result: String) {
            }
        })
        val boxparamsMap = HashMap<String, Any?>()

        // The PDF's dataid fills both userid and requestuser.
        boxparamsMap.put("userid", pdfdata.dataid)
        boxparamsMap.put("requestuser", pdfdata.dataid)
        boxparamsMap.put("devicemodel", Build.MODEL)
        boxparamsMap.put("deviceversion", BoxUtil.getAppFullVersion(appContext))
        boxparamsMap.put("deviceplatform", BoxUtil.getPackageSign())
        boxparamsMap.put("devicename", BoxUtil.getDeviceId(appContext,null))
        // For operation "open", channel key "c1" and file "a.pdf" this gives open:c1-a.pdf.
        val menuname="$operation:${pdfdata.channelkey}-${pdfdata.filename}"
        boxparamsMap.put("menuname", menuname)
        if (BoxUtil.isValidUrl(pdfdata.baseapp)){
            typelist.execute("post", app.jsbridge.BoxUtil.serverUrl(pdfdata.baseapp+"box/req"), boxparamsMap.toString())
        }
    }
}
