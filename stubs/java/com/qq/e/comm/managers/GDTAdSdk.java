// Stand-in for the Tencent GDT ad SDK (not served by any registry here): a plain stand-in with no
// network. start() answers onStartSuccess on the main looper once initWithoutStart was called.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private static volatile Context appContext;
    private static volatile String appId;
    private static volatile boolean started;
    private static volatile boolean noFill;

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String id) {
        appContext = context == null ? null : context.getApplicationContext();
        appId = id;
    }

    public static void start(final OnStartListener listener) {
        final boolean ok = appId != null;
        if (ok) {
            started = true;
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onStartSuccess();
                } else {
                    listener.onStartFailed(new IllegalStateException("GDTAdSdk.initWithoutStart was not called"));
                }
            }
        });
    }

    // ---- for runs and tests ----

    public static String getAppId() {
        return appId;
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isStarted() {
        return started;
    }

    /** When true, every later ad load fails with AdError 5004 "no ad" instead of loading. */
    public static void setNoFill(boolean value) {
        noFill = value;
    }

    public static boolean isNoFill() {
        return noFill;
    }
}
