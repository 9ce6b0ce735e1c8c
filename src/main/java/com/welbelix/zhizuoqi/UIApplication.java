package com.welbelix.zhizuoqi;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welbelix.lib.EGOLoader;
import com.welbelix.lib.UserDefaults;

/**
 * The application: sets up the app's storage folder, the name data and the libraries' context
 * before any screen starts.
 */
public class UIApplication extends Application {
    public static String mAppPath;
    public static DataManager dataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppPath = getFilesDir().getAbsolutePath() + "/";
        UserDefaults.init(this);
        EGOLoader.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        dataManager = new DataManager();
        dataManager.loadDataSet(this);
    }
}
