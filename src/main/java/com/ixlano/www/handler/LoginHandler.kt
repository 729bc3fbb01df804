/*
 * Holds one receiver that finishes a login after authorisation. On an "authlogin" broadcast it
 * sets a permission flag in the cached JSON and builds the login parameters: a registration type,
 * the device id, a source label, and a code read from the WX_SP preferences. It then posts them as
 * a LOGIN_FINISH event on the default EventBus. Last, it unregisters itself through the static
 * receiver field, so that field must hold the registered instance.
 */
package com.ixlano.www.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.doc.event.ActionEvent
import app.doc.event.ActionEventHolder
import app.jsbridge.BoxUtil
import com.alibaba.fastjson.JSONObject
import org.greenrobot.eventbus.EventBus

object LoginHandler{
    var receiver: WxAuthReceiver? = null
    class WxAuthReceiver : BroadcastReceiver() {
        override fun onReceive(appContext: Context, intent: Intent) {
            Log.i("onReceive :", intent.action.toString())
            // Broadcasts with any other action are ignored.
            if ("authlogin" == intent.action) {
                val cache = BoxUtil.readCache(appContext)
                cache["USER_PERMISSION_OF_PRIVILAGE_250805"] = true
                BoxUtil.writeCache(appContext, cache)
                val loginParams = JSONObject()
                loginParams["regtype"] = 0
                loginParams["deviceid"] = BoxUtil.getDeviceId(appContext)
                loginParams["appfrom"] = "应用宝"
                loginParams["code"] = appContext.getSharedPreferences("WX_SP", Context.MODE_PRIVATE)
                    .getString("code","")
                Log.i("loginAfterAuth :", loginParams.toString())
                EventBus.getDefault().post(ActionEventHolder(ActionEvent(ActionEvent.LOGIN_FINISH, loginParams.toString())))
                Log.i("unRegReciver :", "")
                // The field is cleared after unregistering, so later checks see null and skip the
                // call.
                if(receiver!=null) {
                    appContext.unregisterReceiver(receiver!!)
                    receiver = null
                }
                Log.i("unRegReciver :", "")
                if(receiver!=null) {
                    appContext.unregisterReceiver(receiver!!)
                    receiver = null
                }
            }
        }
    }
}
