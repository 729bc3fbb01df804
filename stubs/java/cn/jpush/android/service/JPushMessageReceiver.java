// Stand-in for the JPush Android SDK (not served by any registry here): the base of the app's push
// receiver. Every callback does nothing here. There is no push channel, so the deliver* helpers
// play the SDK's part: they build the message beans and call the callbacks on this receiver.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.UUID;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    private static int nextNotificationId = 1;

    /** The stand-in sends no broadcasts of its own; use the deliver* helpers. */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }

    // ---- for runs and tests: play the push SDK's part ----

    /** Calls onRegister with JPushInterface's registration id, then onConnected(true). */
    public final void deliverRegistration(Context context) {
        onRegister(context, JPushInterface.getRegistrationID(context));
        onConnected(context, true);
    }

    /** Calls onMessage with a custom message carrying message and extra (a JSON string or null). */
    public final CustomMessage deliverCustomMessage(Context context, String title, String message, String extra) {
        CustomMessage m = new CustomMessage();
        m.messageId = UUID.randomUUID().toString();
        m.title = title;
        m.message = message;
        m.contentType = "text";
        m.extra = extra;
        onMessage(context, m);
        return m;
    }

    /** Calls onNotifyMessageArrived with a new notification and returns it. */
    public final NotificationMessage deliverNotificationArrived(Context context, String title, String content, String extras) {
        NotificationMessage m = newNotification(title, content, extras);
        onNotifyMessageArrived(context, m);
        return m;
    }

    /** Calls onNotifyMessageOpened, as when the user taps the notification. */
    public final void deliverNotificationOpened(Context context, NotificationMessage message) {
        onNotifyMessageOpened(context, message);
    }

    /** Calls onNotifyMessageOpened with a new notification and returns it. */
    public final NotificationMessage deliverNotificationOpened(Context context, String title, String content, String extras) {
        NotificationMessage m = newNotification(title, content, extras);
        onNotifyMessageOpened(context, m);
        return m;
    }

    private static synchronized NotificationMessage newNotification(String title, String content, String extras) {
        NotificationMessage m = new NotificationMessage();
        m.msgId = UUID.randomUUID().toString();
        m.notificationId = nextNotificationId++;
        m.notificationTitle = title;
        m.notificationContent = content;
        m.notificationExtras = extras;
        return m;
    }
}
