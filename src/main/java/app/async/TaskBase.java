package app.async;

import android.os.Looper;

import app.os.LooperHandler;

public class TaskBase {
    public static final LooperHandler mainHandler = new LooperHandler(Looper.getMainLooper());

    public void runTask(Integer... arg) {
        // Throwing null raises NullPointerException, so callers need a subclass that overrides
        // this method.
        throw null;
    }
}
