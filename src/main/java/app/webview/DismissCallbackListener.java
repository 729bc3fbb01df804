/*
 * Button listener that dismisses the dialog and then, if a callback was given, calls its
 * handleMessage with a fresh Message.obtain(); the owner argument is not kept.
 */
package app.webview;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class DismissCallbackListener implements DialogInterface.OnClickListener {
    public final Handler.Callback callback;

    public DismissCallbackListener(DialogController owner, Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.handleMessage(Message.obtain());
        }
    }
}
