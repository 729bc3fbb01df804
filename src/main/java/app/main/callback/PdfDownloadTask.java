/*
 * Runs a PDF download on a worker thread that is given its own Looper, so code inside downloadPdf
 * can post work to that thread. On any exception it shows a retry toast on the main thread and
 * prints the stack trace. It also removes the filename field from the PDF_FILE_2_READING_2507004
 * cache entry.
 */
package app.main.callback;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import app.doc.model.PdfInfo;
import app.jsbridge.BoxUtil;

import com.alibaba.fastjson.JSONObject;

import com.ixlano.www.MainActivity;

public final class PdfDownloadTask implements Runnable {
    public final MainActivity activity;
    public final PdfInfo info;

    public PdfDownloadTask(MainActivity mainActivity, PdfInfo pdfInfo) {
        this.activity = mainActivity;
        this.info = pdfInfo;
    }

    @Override
    public final void run() {
        try {
            // Gives this worker thread a Looper; loop() blocks until the looper quits.
            Looper.prepare();
            activity.downloadPdf(info);
            // This line is reached only if downloadPdf returns normally; the thread then keeps
            // handling messages until its looper is quit.
            Looper.loop();
        } catch (Exception e) {
            // this thread's looper does not run after a failure: the toast goes to the main thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getHostActivity(), "数据下载失败，请重试", Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
            BoxUtil boxUtil = BoxUtil.INSTANCE;
            Context applicationContext = activity.getApplicationContext();
            // Read-modify-write: the whole entry is fetched, its filename key is dropped, and the
            // object is stored back under the same key.
            JSONObject cacheEntry = boxUtil.getCacheEntry(applicationContext, "PDF_FILE_2_READING_2507004");
            cacheEntry.remove("filename");
            boxUtil.putCacheEntry(applicationContext, "PDF_FILE_2_READING_2507004", cacheEntry);
        }
    }
}
