// Stand-in for the JPush Android SDK (not served by any registry here): a plain stand-in with no
// network and no push channel. The registration id is made up once per process (a UUID without
// dashes); messages reach a receiver through JPushMessageReceiver's deliver* helpers.
package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

public final class JPushInterface {
    private static String registrationId;
    private static volatile boolean initialized;
    private static volatile boolean smartPushEnabled = true;
    private static volatile int badgeNumber;

    private JPushInterface() {
    }

    public static void init(Context context) {
        initialized = true;
        getRegistrationID(context);
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
        smartPushEnabled = enable;
    }

    public static synchronized String getRegistrationID(Context context) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        return registrationId;
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    // ---- for runs and tests ----

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isSmartPushEnabled() {
        return smartPushEnabled;
    }

    public static int getBadgeNumber() {
        return badgeNumber;
    }
}
