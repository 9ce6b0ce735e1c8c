package com.welbelix.lib;

import java.util.Map;

/** The app's remote config: fetched from the CDN, its JSON text kept in UserDefaults. */
public class RemoteManager {
	public static final String CONFIG_URL = "http://cdn.example/biaoqing/make/config.json";
	public static final String CONFIG_KEY = "remote_config";
	private static final RemoteManager INSTANCE = new RemoteManager();
	private String parsedText;
	private Map<String, ?> config;

	public static RemoteManager sharedManager() {
		return INSTANCE;
	}

	/** Fetches the config on a background thread; a JSON object replaces the kept config. */
	public void updateConfig() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String text = new String(FileHelper.fetch(CONFIG_URL), "UTF-8");
					if (JsonHelper.toMap(text) != null) {
						UserDefaults.standardUserDefaults().setObject(CONFIG_KEY, text);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public boolean inReview() {
		return "true".equalsIgnoreCase(value("in_review"));
	}

	public String recommandDesc() {
		return value("recommand_desc");
	}

	public String recommandUrl() {
		return value("recommand_url");
	}

	/** The kept config's value for key as a String; "" when missing. */
	private synchronized String value(String key) {
		String text = UserDefaults.standardUserDefaults().stringForKey(CONFIG_KEY, "");
		if (!text.equals(parsedText)) {
			parsedText = text;
			config = JsonHelper.toMap(text);
		}
		Object value = config == null ? null : config.get(key);
		return value == null ? "" : String.valueOf(value);
	}
}
