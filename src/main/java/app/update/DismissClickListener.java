/*
 * A single shared, stateless click handler that closes the dialog shown through AppDialog.
 */
package app.update;

import android.view.View;

import com.king.app.dialog.AppDialog;

public final class DismissClickListener implements View.OnClickListener {

	public static final DismissClickListener INSTANCE = new DismissClickListener();

	@Override
	public final void onClick(View view) {
		AppDialog.INSTANCE.dismissDialog();
	}

}
