/*
 * Runs one HTTP request on a background thread and passes the response text to a caller-supplied
 * callback on the main thread. The caller passes the method, the URL and an optional body as the
 * execute arguments. A null response shows a long toast instead of calling back.
 */
package com.zalteno.ixlano.pdfviewer;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalteno.ixlano.pdfviewer.utils.OkHttpRequestUtils;

public class AsynTaskTypelist extends AsyncTask<String, Void, String> {
    private final Context context;
    private final getResult mGetResult;

    public AsynTaskTypelist(Context context, getResult mGetResult) {
        this.context = context;
        this.mGetResult = mGetResult;
    }

    @Override
    protected String doInBackground(String... params) {
        String data;
        if (params.length > 2) {
            data = params[2];
        } else {
            data = JSON.toJSONString(new JSONObject());
        }
        if ("get".equals(params[0])) {
            return OkHttpRequestUtils.doGet(params[1]);
        } else {
            return OkHttpRequestUtils.doPost(params[1], data);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The callback is reached only with a non-null result, so implementations need no null
        // check.
        if (result != null) {
            mGetResult.getResults(result);
        } else {
            Toast.makeText(context, "当前无网络，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    public interface getResult {
        void getResults(String result);
    }

}
