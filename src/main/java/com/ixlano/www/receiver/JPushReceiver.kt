/*
 * Receives callbacks from the JPush push SDK by extending its JPushMessageReceiver. Six callbacks
 * only write the event to the log at error level, and the tag, alias and mobile-number result
 * callbacks only defer to the base class. A notification button click clears the launcher badge
 * when BoxUtil.getPrivilagePermission allows it. A new registration ID is rebroadcast in an Intent
 * under the extra "rid". The settings check runs the base handling and then logs the state and
 * source.
 */
package com.ixlano.www.receiver

import android.content.Context
import android.content.Intent
import android.util.Log

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.ixlano.www.utils.BoxUtil

/**
 * 自定义接收器
 */
class JPushReceiver : JPushMessageReceiver() {
    /**
     * Tag for every log line here; all of them are written with Log.e.
     */
    private val TAG = "PushMessageReceiver"

    override fun onMessage(context: Context, customMessage: CustomMessage) {
        Log.e(TAG, "[onMessage] " + customMessage)
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageOpened] " + message)

    }

    override fun onMultiActionClicked(context: Context, intent: Intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮")
        // The badge is reset to zero only when this check returns true; otherwise the click is
        // only logged.
        if (BoxUtil.getPrivilagePermission(context)) {
            JPushInterface.setBadgeNumber(context, 0)
        }
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageArrived] " + message)
    }

    override fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message)
    }

    override fun onRegister(context: Context, registrationId: String) {
        Log.e(TAG, "[onRegister] " + registrationId)
        // Any receiver registered for the com.jiguang.demo.message action gets the new ID from the
        // rid extra.
        val intent = Intent("com.jiguang.demo.message")
        intent.putExtra("rid", registrationId)
        context.sendBroadcast(intent)
    }

    override fun onConnected(context: Context, isConnected: Boolean) {
        Log.e(TAG, "[onConnected] " + isConnected)
    }

    override fun onCommandResult(context: Context, cmdMessage: CmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage)
    }

    /**
     * This override and the three after it only call the base implementation, so the SDK's default
     * handling applies.
     */
    override fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onTagOperatorResult(context, jPushMessage)
    }

    override fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage)
    }

    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage)
    }

    override fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage)
    }

    override fun onNotificationSettingsCheck(context: Context, isOn: Boolean, source: Int) {
        super.onNotificationSettingsCheck(context, isOn, source)
        Log.e(TAG, "[onNotificationSettingsCheck] isOn:$isOn,source:$source")
    }
}
