package com.welbelix.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches URLs into cache files in the background and answers on the main thread. Observers are
 * held weakly: the caller keeps its own reference for as long as it wants the answer.
 */
public class EGOLoader {
	public interface EGOLoaderObserver {
		void onSuccess(String path);
		void onFailure(String message);
	}

	private static final EGOLoader INSTANCE = new EGOLoader();
	private static File sCacheDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	/** Called once by the application at start: the cache goes in its cache folder. */
	public static void init(Context context) {
		sCacheDir = new File(context.getCacheDir(), "ego_cache");
	}

	public static EGOLoader sharedLoader() {
		return INSTANCE;
	}

	/** A cached file answers at once; otherwise the URL is fetched into the cache first. */
	public void load(final String url, EGOLoaderObserver observer) {
		final WeakReference<EGOLoaderObserver> ref = new WeakReference<EGOLoaderObserver>(observer);
		final File file = new File(sCacheDir, md5(url));
		if (file.length() > 0) answer(ref, file.getPath());
		else executor.execute(new Runnable() {
			@Override
			public void run() {
				answer(ref, FileHelper.download(url, file.getPath()) ? file.getPath() : null);
			}
		});
	}

	/** onSuccess(path), or onFailure when path is null, on the main thread. */
	private static void answer(final WeakReference<EGOLoaderObserver> ref, final String path) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				EGOLoaderObserver o = ref.get();
				if (o != null && path != null) o.onSuccess(path);
				else if (o != null) o.onFailure("can't load the URL");
			}
		});
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "none";
		}
	}
}
