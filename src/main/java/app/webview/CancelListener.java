/*
 * On dialog cancel, dismisses the dialog and then passes the owning controller and its
 * cancelCallback to DialogController.handleCancel.
 */
package app.webview;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnCancelListener {
    public final DialogController owner;

    public CancelListener(DialogController owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        DialogController.handleCancel(this.owner, this.owner.cancelCallback);
    }
}
