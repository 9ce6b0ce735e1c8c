package com.welbelix.lib;

import android.content.Context;
import android.content.SharedPreferences;

/** Small settings kept across starts, as strings in SharedPreferences. */
public class UserDefaults {
	public static final String PREFS_NAME = "user_defaults";
	private static final UserDefaults INSTANCE = new UserDefaults();
	private static Context sContext;

	/** Called once by the application at start. */
	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static UserDefaults standardUserDefaults() {
		return INSTANCE;
	}

	private SharedPreferences prefs() {
		if (sContext == null) throw new IllegalStateException("UserDefaults.init(Context) was not called");
		return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String stringForKey(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	/** Stores String.valueOf(value); null removes the key. */
	public void setObject(String key, Object value) {
		SharedPreferences.Editor editor = prefs().edit();
		(value == null ? editor.remove(key) : editor.putString(key, String.valueOf(value))).apply();
	}
}
