// Stand-in for the QQ open SDK (not served by any registry here): the sign-in/share host (the QQ
// app) cannot be had, so this plain stand-in keeps each share request where a run or test can read
// it and answers the listener as a completed share would. No network, no other app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Request code under which a share result comes back through onActivityResult. */
    public static final int REQUEST_QQ_SHARE = 10103;

    private static volatile Bundle lastShareParams;
    private static volatile Activity lastShareActivity;
    private static volatile int shareCount;
    private static volatile Object shareResponse;

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public String getAppId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Keeps a copy of params (see getLastShareParams) and posts listener.onComplete(response) on
     * the main looper, as a share the user completed.
     */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        lastShareParams = params == null ? null : new Bundle(params);
        lastShareActivity = activity;
        shareCount++;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(response());
                }
            });
        }
    }

    /**
     * Hands a share result to listener: RESULT_OK completes, RESULT_CANCELED cancels, any other
     * result code is an error. Returns false (and calls nothing) for other request codes.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        if (listener != null) {
            if (resultCode == Activity.RESULT_OK) {
                listener.onComplete(response());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                listener.onCancel();
            } else {
                listener.onError(new UiError(resultCode, "share failed", null));
            }
        }
        return true;
    }

    // ---- for runs and tests ----

    /** A copy of the Bundle given to the last shareToQQ, or null. */
    public static Bundle getLastShareParams() {
        return lastShareParams;
    }

    public static Activity getLastShareActivity() {
        return lastShareActivity;
    }

    public static int getShareCount() {
        return shareCount;
    }

    /** The object onComplete receives; null (the default) means a new org.json {"ret":0}. */
    public static void setShareResponse(Object response) {
        shareResponse = response;
    }

    public static void reset() {
        lastShareParams = null;
        lastShareActivity = null;
        shareCount = 0;
        shareResponse = null;
    }

    private static Object response() {
        Object r = shareResponse;
        if (r != null) {
            return r;
        }
        JSONObject ok = new JSONObject();
        try {
            ok.put("ret", 0);
        } catch (JSONException ignored) {
        }
        return ok;
    }
}
