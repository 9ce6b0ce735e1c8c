// Stand-in for the update library com.loveplusplus.update: asks the update server for the newest
// version in the background and, when it is newer than the installed one, shows UpdateDialog.
package com.loveplusplus.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Any failure, whether network, parse or a missing key, is silently dropped, and the dialog is
 * skipped if the activity is already finishing when the posted task runs.
 */
public class UpdateChecker {
	private static final String UPDATE_URL = "http://cdn.example/biaoqing/make/update.json";

	public static void checkForDialog(final Activity activity) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject json = new JSONObject(fetch(UPDATE_URL));
					int installed = activity.getPackageManager()
							.getPackageInfo(activity.getPackageName(), 0).versionCode;
					if (Integer.parseInt(json.getString("versionCode").trim()) <= installed)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!activity.isFinishing())
								UpdateDialog.show2(activity, json.optString("title"),
										json.optString("content"), json.optString("url"));
						}
					});
				} catch (Throwable e) {
				}
			}
		}).start();
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
