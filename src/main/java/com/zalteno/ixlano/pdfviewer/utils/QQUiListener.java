package com.zalteno.ixlano.pdfviewer.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQUiListener implements IUiListener {
    private final Context mContext;

    public QQUiListener(Context context) {
        mContext = context;
    }

    @Override
    public void onComplete(Object o) {
        // The result is cast to a fastjson JSONObject, so any other result type throws
        // ClassCastException here.
        doComplete((JSONObject) o);
    }

    /**
     * Subclasses override this to handle a successful result; the default only prints.
     */
    protected void doComplete(JSONObject values) {
        System.out.println("调用完毕！");
    }

    @Override
    public void onError(UiError e) {
        // concat throws if errorMessage is null.
        System.out.println("调用失败！".concat(e.errorMessage));
    }

    @Override
    public void onCancel() {

    }
}
