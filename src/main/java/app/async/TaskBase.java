/*
 * Keeps one main-looper Handler for all tasks, plus the runTask hook that AsyncTaskRunner invokes.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

public class TaskBase {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void runTask(Integer... arg) {
        throw null;
    }
}
