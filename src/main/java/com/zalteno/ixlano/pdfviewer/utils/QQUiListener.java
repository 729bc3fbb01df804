/*
 * Receives Tencent SDK UI callbacks: a result is cast and passed to doComplete, which by default
 * prints a completion line; an error prints its message, and a cancel does nothing.
 */
package com.zalteno.ixlano.pdfviewer.utils;

import android.content.Context;

import org.json.JSONObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQUiListener implements IUiListener {
    private final Context mContext;

    public QQUiListener(Context context) {
        mContext = context;
    }

    @Override
    public void onComplete(Object response) {
        // The SDK answers with an org.json JSONObject.
        doComplete((JSONObject) response);
    }

    /**
     * Subclasses override this hook to handle the parsed result.
     */
    protected void doComplete(JSONObject values) {
        System.out.println("调用完毕！");
    }

    @Override
    public void onError(UiError e) {
        System.out.println("调用失败！".concat(e.errorMessage));
    }

    @Override
    public void onCancel() {

    }
}
