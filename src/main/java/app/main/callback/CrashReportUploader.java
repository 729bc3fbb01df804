/*
 * Uploads one crash log file: run() joins the BASE_URL preference with "applog" and passes that
 * URL and the file to the shared HTTP helper's upload call, on the thread that runs the task.
 */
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
        Context applicationContext = activity.getApplicationContext();
        String url = String.valueOf(applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("BASE_URL", "")) + "applog";
        OkHttpRequestUtils.INSTANCE.upload(url, crashFile);
    }
}
