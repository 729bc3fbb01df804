/*
 * Checks the server for a newer app version from a worker thread. A good reply saves the server's
 * URLs to shared preferences, marks the activity started, reloads settings and shows the update
 * dialog if the reply's version is newer. A failure reloads settings, waits and counts down the
 * activity's retries. While retries remain and no check has succeeded, it then starts a fresh
 * check on a new thread.
 */
package app.update;

import android.content.Context;
import android.os.Looper;

import app.jsbridge.BoxUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlano.www.utils.OkHttpRequestUtils;

import com.ixlano.www.MainActivity;

import java.util.concurrent.Executors;

public final class VersionCheckRunnable implements Runnable {
	public VersionCheckRunnable(Context context) {
		super();
		this.context = context;

	}

	/**
	 * Must be a MainActivity, because both the success and the failure paths cast it.
	 */
	public final Context context;

	@Override
	public final void run() {
		try {
			BoxUtil boxUtil = BoxUtil.INSTANCE;
			String currentVersion = boxUtil.getVersionName(context);
			String url = boxUtil.serverUrl("https://www.app-updates.example/version/ver/")
					+ currentVersion;

			String response = OkHttpRequestUtils.INSTANCE.doGet(url);
			try {
				JSONObject versionInfo = JSON.parseObject(response);
				String latestVersion = versionInfo.getString("apkver");
				// site root: the version endpoint without its "version/" path
				String homeurl = boxUtil.serverUrl("https://www.app-updates.example/version/").replace("version/", "");
				// A homeurl in the reply overrides that default, and every stored URL is prefixed
				// with it.
				if (versionInfo.containsKey("homeurl")) {
					homeurl = versionInfo.getString("homeurl");
				}

				Context appContext = context.getApplicationContext();
				boxUtil.putSharedPref(appContext, "BASE_URL", homeurl + versionInfo.getString("baseurl"));
				boxUtil.putSharedPref(appContext, "WAP_URL", homeurl + versionInfo.getString("wapurl"));
				boxUtil.putSharedPref(appContext, "READ__WAP__URL", homeurl + versionInfo.getString("readurl"));
				boxUtil.putSharedPref(appContext, "HOME_DOMAIN_URL", homeurl);
				MainActivity activity = (MainActivity) context;
				// Setting started here stops further retries, even if a later step in this block
				// throws.
				activity.setStarted(true);
				activity.loadSettings();

				// Versions are compared part by part as numbers, so 1.10 is newer than 1.9.
				if (compareVersions(latestVersion, currentVersion) > 0) {
					// Looper.prepare gives this worker thread a message loop so the dialog can be
					// built here; Looper.loop then blocks the thread.
					Looper.prepare();
					String apkInfo = versionInfo.getString("apkinfo");
					String apkPath = versionInfo.getString("apkpathweb");
					String apkMd5 = versionInfo.getString("md5");
					UpdateDialog.INSTANCE.showUpdateDialog(context, apkInfo, apkPath, apkMd5, versionInfo.getBooleanValue("upneed"));
					Looper.loop();
				}
			} catch (Exception e) {
				e.printStackTrace();
				MainActivity activity = (MainActivity) context;
				activity.loadSettings();
				// Waits 60 seconds (60000 ms) before retrying. retryTimes is decremented first, so
				// starting from 3 allows at most 2 retries.
				Thread.sleep(60000L);
				activity.setRetryTimes(activity.getRetryTimes() - 1);
				if (activity.getRetryTimes() > 0
						&& !activity.isStarted()
				) {
					Executors.newCachedThreadPool()
							.execute(new VersionCheckRunnable(context));
				}
			}
		} catch (InterruptedException e) {
			// The InterruptedException from the sleep above is rethrown unchecked, because run
			// cannot declare checked exceptions.
			throw sneakyThrow(e);
		}

	}

	// compares dotted versions part by part as numbers; a missing part counts as 0, non-digits are ignored
	public static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// For 2.0 against 2, the missing part counts as 0, giving 0; the 0 prefix turns an
			// empty or letter-only part into 0.
			int d = Long.compare(i < x.length ? Long.parseLong("0" + x[i].replaceAll("\\D", "")) : 0,
					i < y.length ? Long.parseLong("0" + y[i].replaceAll("\\D", "")) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	// rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
