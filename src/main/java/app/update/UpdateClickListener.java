/*
 * Starts an app update on click. It downloads the package from the given URL, with the given MD5,
 * through an OkHttp-backed updater and then closes the dialog.
 */
package app.update;

import android.content.Context;
import android.view.View;

import com.king.app.dialog.AppDialog;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.http.OkHttpManager;


public final class UpdateClickListener implements View.OnClickListener {
	public final String apkUrl;

	public final String md5;

	public final Context context;

	@Override
	public final void onClick(View view) {
		new AppUpdater.Builder()
				.setUrl(apkUrl)
				.setApkMD5(md5)
				.setVibrate(true)
				.build(context)
				.setHttpManager(OkHttpManager.getInstance())
				.start();
		// Dismissal comes after start, so the dialog stays open if building or starting the
		// updater throws.
		AppDialog.INSTANCE.dismissDialog();
	}
	public UpdateClickListener(
			String apkUrl
			, String md5
			, Context context
	) {
		super();
		this.apkUrl = apkUrl;
		this.md5 = md5;
		this.context = context;
	}
}
