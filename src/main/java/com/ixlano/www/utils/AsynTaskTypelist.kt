/*
 * Runs one HTTP request off the main thread and passes the response string to an optional callback
 * on the main thread, showing a no-network toast when the request yields null.
 */
package com.ixlano.www.utils

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/**
 * 远端Api调用,返回json数据
 */
class AsynTaskTypelist (val context: Context , private val mGetResult: getResult?) : AsyncTask<String, Void, String>() {
    interface getResult{
        fun getResults(result: String)
    }

    override fun doInBackground(vararg params: String): String? {
        // Arguments are method, URL and optional body; without a third argument a POST sends an
        // empty JSON object, {}.
        val json=if (params.size > 2) params[2] else JSON.toJSONString(JSONObject())
        // Any method text other than exactly "get" is sent as a POST.
        if (params[0]=="get"){
            return OkHttpRequestUtils.doGet(params[1]);
        }else {
            return OkHttpRequestUtils.doPost(params[1],json)
        }

    }
    override fun onPostExecute(result: String?) {
        if (result!=null){
            mGetResult?.getResults(result)
        }else {
            Toast.makeText(context,"当前无网络，请稍后再试",Toast.LENGTH_LONG).show()

        }
    }


}
