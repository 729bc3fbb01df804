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
    var receiver: ReceiveBroadWxAuthCast? = null
    class ReceiveBroadWxAuthCast : BroadcastReceiver() {
        override fun onReceive(appContext: Context, intent: Intent) {
            Log.i("onReceive :", intent.action.toString())
            if ("authlogin" == intent.action) {
                val boxUtil = BoxUtil
                val jo = boxUtil.readCache(appContext)
                jo["USER_PERMISSION_OF_PRIVILAGE_250805"] = true
                boxUtil.writeCache(appContext, jo)
                val jop = JSONObject()
                jop["regtype"] = 0
                jop["deviceid"] = boxUtil.getDeviceId(appContext)
                jop["appfrom"] = "应用宝"
                jop["code"] = appContext.getSharedPreferences("WX_SP", Context.MODE_PRIVATE)
                    .getString("code","")
                Log.i("loginAfterAuth :", jop.toString())
                EventBus.getDefault().post(ActionEventHolder(ActionEvent(ActionEvent.LOGIN_FINISH, jop.toString())))
                Log.i("unRegReciver :", "")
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
