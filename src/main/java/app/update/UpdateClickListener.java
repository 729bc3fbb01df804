package app.update;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.king.app.updater.UpdateConfig;
import com.king.app.updater.service.DownloadService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts downloading the update APK from apkUrl with the given md5, then closes the update dialog.
 */
public final class UpdateClickListener implements View.OnClickListener {
	public final String apkUrl;

	public final String md5;

	public final Context context;

	@Override
	public final void onClick(View view) {
		String apkurl = this.apkUrl;
		String md5 = this.md5;
		Context context = this.context;
		UpdateConfig newAppUpdateConfig = new UpdateConfig();
		// The URL is stored in c, so a null or empty apkUrl throws "Url must not be empty" below
		// before any service is started.
		newAppUpdateConfig.c = apkurl;
		newAppUpdateConfig.v = md5;
		newAppUpdateConfig.p = true;

		c.j.a.b.b_2 builder = new c.j.a.b.b_2(context, newAppUpdateConfig);
		// lazily creates the shared updater instance
		if (c.j.a.b.d.c_2.a_4 == null) {
			synchronized (c.j.a.b.d.a.class) {
				if (c.j.a.b.d.c_2.a_4 == null) {
					c.j.a.b.d.c_2.a_4 = new c.j.a.b.d.c_2();
				}
			}
		}
		builder.c = c.j.a.b.d.c_2.a_4;
		UpdateConfig builderConfig = builder.b;
		if (builderConfig == null || TextUtils.isEmpty(builderConfig.c)) {
			throw new NullPointerException("Url must not be empty.");
		} else {
			// Storage permissions are requested only when the context is an Activity and config
			// field d is non-empty. Both are requested if either one is missing, under request
			// code 102.
			if (builder.a instanceof Activity && !TextUtils.isEmpty(builder.b.d)) {
				Activity activity = (Activity) builder.a;
				int readPermissionGrant = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE");
				int writePermissionGrant = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
				// requestPermissions does not wait for the user, so the download below starts
				// whatever the answer is.
				if (readPermissionGrant != 0 || writePermissionGrant != 0) {
					ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 102);
				}
			}

			if (builder.b.f) {
				Context builderContext = builder.a;
				NotificationManager notificationManager = (NotificationManager) builderContext.getSystemService(Context.NOTIFICATION_SERVICE);
				boolean isEnabled = false;
				// Importance 0 is IMPORTANCE_NONE, which leaves isEnabled false without asking
				// AppOps.
				if (notificationManager.getImportance() != 0) {
					AppOpsManager opsManager = (AppOpsManager) builderContext.getSystemService("appops");
					ApplicationInfo appInfo = builderContext.getApplicationInfo();
					String pkg = builderContext.getApplicationContext().getPackageName();
					int uid = appInfo.uid;

					// asks AppOps through reflection whether posting notifications is allowed
					try {
						Class appOpsClass = Class.forName(AppOpsManager.class.getName());
						Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
						Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
						// The field is static, so the argument to get() is ignored. An AppOps mode
						// of 0, MODE_ALLOWED, counts as enabled.
						int value = (int) opPostNotificationValue.get(Integer.class);
						isEnabled = (Integer) checkOpNoThrowMethod.invoke(opsManager, value, uid, pkg) == 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Disabled notifications are only logged and the download still proceeds.
				if (!isEnabled) {
					Log.w("AppUpdater", "Notification permission not enabled.");
				}
			}

			Intent service = new Intent(builder.a, DownloadService.class);
			// Binds through the application context when builder.c is set. Otherwise the service
			// is started with the config passed as an extra.
			if (builder.c != null) {
				builder.d = new c.j.a.b.a(builder);
				builder.a.getApplicationContext().
						bindService(service, builder.d, Context.BIND_AUTO_CREATE);
			} else {
				service.putExtra("app_update_config", builder.b);
				builder.a.startService(service);
			}

			c.j.a.a.a.INSTANCE.dismissDialog();
		}
	}

	public UpdateClickListener(
			String apkurl
			, String md5
			, Context context
	) {
		super();
		this.apkUrl = apkurl;
		this.md5 = md5;
		this.context = context;
	}
}
