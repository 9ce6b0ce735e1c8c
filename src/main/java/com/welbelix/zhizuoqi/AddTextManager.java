/*
 * Keeps one shared list of online text categories and ad entries, read from online.json in the
 * app's text directory. The constructor loads whatever copy is already on disk. updateCategories
 * downloads a fresh copy in the background. After a successful download it reloads both lists on
 * the main thread and posts OnlineTextCategoriesUpdated so observers such as MainActivity can
 * rebuild. While loading, showNewFlag turns on if any category reports it has not been watched.
 */
package com.welbelix.zhizuoqi;

import android.os.AsyncTask;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddTextManager {
	/**
	 * sharedManager creates this on its first call, with no locking, and returns the same object
	 * afterwards.
	 */
	private static AddTextManager _instance = null;
	public boolean showNewFlag;
	public ArrayList<TextGifCategory> categories;
	public ArrayList<OnlineAdInfo> ads;
	
	/**
	 * Notification name posted after a successful reload; observers register under this same
	 * string.
	 */
	public static String OnlineTextCategoriesUpdated = "OnlineTextCategoriesUpdated";
	
	public AddTextManager () {
		categories = new ArrayList<TextGifCategory>();
		ads = new ArrayList<OnlineAdInfo>();
		
		loadCategories();
	}
	
	public static AddTextManager sharedManager () {
		if (_instance == null) {
			_instance = new AddTextManager();
		}
		
		return _instance;
	}
	
	private void loadCategories () {
		// Reset before every scan; it stays false when the file is missing or every category is
		// already watched.
		showNewFlag = false;
		
		String strDir = stickerPath();
		String strPath = strDir + "online.json";
		// With no file on disk the lists keep their current contents, which are empty on first
		// construction.
		if (FileHelper.fileExistAt(strPath)) {
			categories.clear();
			ads.clear();
			
			try {
				String str  = FileHelper.readFileAsString(strPath);
				
				Map<String, ?> dic = JsonHelper.toMap(str);
				if (dic.containsKey("categories") && dic.get("categories") instanceof List) {
					List<Map <String, ?> > arr = (List<Map <String, ?> >)dic.get("categories");
					for (int i = 0; i < arr.size(); i++) {
						Map<String, ?> item = arr.get(i);
						if (item.containsKey("cate_id")) {
							String cateID = (String)item.get("cate_id");
							// Each category's files live in a subfolder named by its cate_id; for
							// example "abc" gives "<text dir>abc/". strPath is reused here, so it
							// no longer points at online.json.
							strPath = strDir + cateID + "/";
							// An id such as "../x" resolves outside the text directory, and such
							// an entry is skipped rather than added.
							if (!isWithinDir(strDir, strPath)) {
								continue;
							}
							TextGifCategory cate = new TextGifCategory(item, strPath);
							categories.add(cate);
							
							if (!showNewFlag && !cate.watched()) {
								showNewFlag = true;
							}
						}
					}
				}
				if (dic.containsKey("ads_android") && dic.get("ads_android") instanceof List) {
					List<Map <String, ?> > arr = (List<Map <String, ?> >)dic.get("ads_android");
					for (int i = 0; i < arr.size(); i++) {
						Map<String, ?> item = arr.get(i);
						OnlineAdInfo adInfo = OnlineAdInfo.adInfoWithDic(item);
						if (adInfo != null) {
							ads.add(adInfo);
						}
					}
				}
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Compares canonical paths so "." and ".." segments are resolved first; a target equal to the
	 * base also counts. Appending the separator stops "/a/text2" from matching a base of
	 * "/a/text".
	 */
	private static boolean isWithinDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void updateCategories() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected Boolean doInBackground(Void... params) {
	    		String strDir = stickerPath();
	    		String strPath = strDir + "online.json";
	    		
	    		// Writes over online.json in place; a true result makes onPostExecute reload from
	    		// that file.
	    		return FileHelper.download("http://cdn.example/biaoqing/make/text/online.json", strPath);
	        }

	        @Override
	        protected void onPostExecute(Boolean updated) {
	            // onPostExecute runs on the main thread, so the lists are replaced and observers
	            // notified there.
	            if (updated) {
	            	loadCategories();

	            	NotificationCenter.defaultCenter().postNotification(OnlineTextCategoriesUpdated, null);
	            }
	        }
	    };
	    task.execute();
	}
	
	public static String stickerPath() {
		// Creates the folder on demand so later writes into it find it present; the path ends with
		// "/" so callers append file names directly.
		String strPath = UIApplication.mAppPath + "text/";
		
		File file = new File(strPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		return strPath;
	}
	/**
	 * Same as stickerPath but for one category's subfolder; no containment check is made on cateID
	 * here.
	 */
	public static String stickerPathFor(String cateID) {
		String strPath = UIApplication.mAppPath + "text/" + cateID + "/";
		
		File file = new File(strPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		return strPath;
	}
}
