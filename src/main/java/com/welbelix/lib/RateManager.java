package com.welbelix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Counts the app's starts and, once, on the RATE_AFTER-th, asks for a rating in the market. */
public class RateManager {
	public static final int RATE_AFTER = 5;
	public static final String COUNT_KEY = "rate_launch_count";
	private static final RateManager INSTANCE = new RateManager();

	public static RateManager sharedManager() {
		return INSTANCE;
	}

	public void updateRate(final Activity activity) {
		UserDefaults defaults = UserDefaults.standardUserDefaults();
		int count;
		try {
			count = Integer.parseInt(defaults.stringForKey(COUNT_KEY, "0")) + 1;
		} catch (NumberFormatException e) {
			count = 1;
		}
		if (count > RATE_AFTER) return;
		defaults.setObject(COUNT_KEY, count);
		if (count < RATE_AFTER) return;
		new AlertDialog.Builder(activity)
				.setTitle("给个好评")
				.setMessage("喜欢这个应用吗？去应用市场给我们评个分吧！")
				.setPositiveButton("去评分", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(activity, "没有找到应用市场", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
