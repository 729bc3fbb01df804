/*
 * Runs one HTTP request off the main thread and hands the text reply to an optional callback on
 * the main thread. execute takes the method as params[0], the URL as params[1] and an optional
 * body as params[2]. Only a call whose method is not taken as get uses the body.
 */
package app.jsbridge

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.utils.OkHttpRequestUtils

class StringRequestTask(private val context: Context, private val callback: StringCallback?) :
    AsyncTask<String, Void, String>() {

    interface StringCallback {
        fun onStringResult(result: String)
    }

    override fun doInBackground(vararg params: String): String {
        var data = ""
        // Without an explicit body an empty JSON object is sent
        val body: String = if (params.size > 2)  params[2] else JSON.toJSONString(JSONObject())
        if(params[0] === "get"){
            data = OkHttpRequestUtils.doGet(params[1])
        }else{
            // An exception from the post is printed and leaves data as the empty string it started
            // with, which still reaches the callback.
            try{
                data = OkHttpRequestUtils.doPost(params[1], HashMap<String,Any>() , body)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return data
    }

    override fun onPostExecute(result: String?) {
        if (result != null) {
            callback?.onStringResult(result)
        } else {
            Toast.makeText(context, "当前无网络，请稍后再试", Toast.LENGTH_LONG).show()
        }
    }
}
