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
        MainActivity mainActivity = this.activity;
        int i = MainActivity.DEFAULT_CODE;
        Context applicationContext = mainActivity.getApplicationContext();
        // Requests the stored READ__WAP__URL with "app/channel" appended; an unset base leaves
        // just "app/channel".
        JSONObject parseObject = JSON.parseObject(OkHttpRequestUtils.INSTANCE.doGet(String.valueOf(applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", 0).getString("READ__WAP__URL", "")) + "app/channel"));
        // Only status "200" stores the data field; any other response, or none (a failed request
        // gives ""), leaves APP_CHANEL_MAP as it was.
        if (parseObject != null && "200".equals(parseObject.getString("status"))) {
            Context applicationContext2 = mainActivity.getApplicationContext();
            String string = parseObject.getString("data");
            SharedPreferences.Editor edit = applicationContext2.getSharedPreferences("BOX_SHARE_SHARESPACE", 0).edit();
            edit.putString("APP_CHANEL_MAP", string);
            edit.apply();
        }
    }
}
