/*
 * Button listener whose only effect is dismissing the dialog, skipping a null one; the owner
 * passed to the constructor is ignored.
 */
package app.webview;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(DialogController owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
