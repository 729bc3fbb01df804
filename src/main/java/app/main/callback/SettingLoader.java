/*
 * Fetches one named setting from the server's getSetting endpoint and stores it in the
 * BOX_SHARE_SHARESPACE preferences under the same key. The value is taken from message, or from
 * data when message is null or empty. The request runs inside a lock on BoxUtil.INSTANCE, so
 * loaders sharing that lock fetch one at a time. For the shareIcon key, a non-empty value is also
 * passed to BitmapRequestTask with a ShareIconSaver callback.
 */
package app.main.callback;

import android.content.Context;
import android.content.SharedPreferences;

import app.jsbridge.BitmapRequestTask;
import app.jsbridge.BoxUtil;

import com.ixlano.www.MainActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.IOException;

final public class SettingLoader implements Runnable {
    public final MainActivity activity;
    public final String settingKey;

    public SettingLoader(MainActivity aActivity, String aKey) {
        super();
        activity = aActivity;
        settingKey = aKey;
    }

    @Override
    public final void run() {
        BoxUtil boxUtil = BoxUtil.INSTANCE;
        Context applicationContext = activity.getApplicationContext();
        String url = boxUtil.getWapUrl(applicationContext) + "getSetting/" + settingKey;
        // Stays empty when the request fails or the status is not 200
        String value = "";
        // call.execute() blocks, so the lock is held for the whole network round trip.
        synchronized (boxUtil) {
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.addHeader("Content-Type", "application/json; charset=utf-8");
            Call call = client.newCall(builder.build());
            try {
                ResponseBody body = call.execute().body();
                JSONObject json = JSON.parseObject(body.string());
                // Example: {"status":200,"message":"","data":"abc"} stores abc, while
                // {"status":500} leaves value as the empty string.
                if ("200".equals(json.getString("status"))) {
                    value = json.getString("message");
                    if (value == null || "".equals(value)) {
                        value = json.getString("data");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences settings = applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This runs even when the fetch failed, so a failure overwrites any earlier stored value
        // for this key with an empty string.
        editor.putString(settingKey, value);
        editor.apply();
        if ("shareIcon".equals(settingKey) && !"".equals(value)) {
            ShareIconSaver shareSaver = new ShareIconSaver(activity);
            new BitmapRequestTask(applicationContext, shareSaver).execute(new String[]{value});
        }
    }
}
