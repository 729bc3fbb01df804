package app.main.callback;

import android.content.Context;

import com.ixlano.www.MainActivity;
import com.ixlano.www.utils.OkHttpRequestUtils;

import java.io.File;

public final class CrashReportUploader implements Runnable {
    public final MainActivity activity;
    public final File crashFile;

    public CrashReportUploader(MainActivity mainActivity, File file) {
        this.activity = mainActivity;
        this.crashFile = file;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        File file = this.crashFile;
        int i = MainActivity.DEFAULT_CODE;
        Context applicationContext = mainActivity.getApplicationContext();
        // Target is the stored BASE_URL with "applog" appended; an unset BASE_URL leaves just
        // "applog".
        String url = String.valueOf(applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", 0).getString("BASE_URL", "")) + "applog";
        OkHttpRequestUtils.INSTANCE.upload(url, file);
    }
}
