/*
 * Fetches the channel map from the server and caches it in shared preferences. run() builds the
 * URL from the READ__WAP__URL preference plus "app/channel" and receives the response body
 * directly from doGet, so the request blocks whichever thread runs it. It parses the body as JSON
 * and copies the data field into APP_CHANEL_MAP.
 */
package app.main.callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlano.www.utils.OkHttpRequestUtils;

import com.ixlano.www.MainActivity;

public final class ChannelMapFetcher implements Runnable {
    public final MainActivity activity;

    public ChannelMapFetcher(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        Context applicationContext = activity.getApplicationContext();
        JSONObject response = JSON.parseObject(OkHttpRequestUtils.INSTANCE.doGet(String.valueOf(applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("READ__WAP__URL", "")) + "app/channel"));
        // Only status "200" stores the data field; any other response, or none (a failed request
        // gives ""), leaves APP_CHANEL_MAP as it was.
        if (response != null && "200".equals(response.getString("status"))) {
            String channelMap = response.getString("data");
            // apply() saves asynchronously, so the new map is visible to readers of these
            // preferences at once but may not yet be on disk when run() returns.
            SharedPreferences.Editor editor = applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).edit();
            editor.putString("APP_CHANEL_MAP", channelMap);
            editor.apply();
        }
    }
}
