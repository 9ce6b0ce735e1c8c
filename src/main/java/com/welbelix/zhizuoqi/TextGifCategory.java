/*
 * Describes one online text-GIF category and the TextGifInfo entries listed in its JSON file, all
 * kept in the category's storage folder. The constructor reads the catalog fields and immediately
 * loads <cate_id>.json from that folder if it exists. updateGifs() downloads a fresh copy in the
 * background, reloads it, marks the category watched and posts OnlineTextCategoryUpdated. A
 * watch.txt file holds the last modify time seen, which watched() compares with the current one.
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

public class TextGifCategory {

    public static String OnlineTextCategoryUpdated = "OnlineTextCategoryUpdated";
    public String strCategoryID;
    public String strCategoryName;

    /**
     * Stays null until a category JSON file has been loaded; each load replaces the whole list.
     */
    public ArrayList<TextGifInfo> gifs;

    public String strThumbURL;
    public String strJsonURL;

    public String strModifyDate;
    /**
     * Every file path here is built by plain concatenation onto this prefix, so it is expected to
     * end with a separator.
     */
    public String strStoragePath;
    public String strInputHint;
    private String _strInput;

    /**
     * path is stored before loadGifs() runs because the JSON file path is built from it.
     */
    public TextGifCategory(final Map<String, ?> dic, final String path) {
        strStoragePath = path;
        if(dic.containsKey("cate_id"))
            strCategoryID = (String)dic.get("cate_id");
        if(dic.containsKey("cate_name"))
            strCategoryName = (String)dic.get("cate_name");
        if(dic.containsKey("cate_thumb"))
            strThumbURL = (String)dic.get("cate_thumb");
        if(dic.containsKey("cate_json"))
            strJsonURL = (String)dic.get("cate_json");
        if(dic.containsKey("modify_time"))
            strModifyDate = (String)dic.get("modify_time");
        loadGifs();
    }

    /**
     * Every gif inherits the category's storage path. If input.txt holds non-empty text, that text
     * becomes each gif's strInput.
     */
    private void loadDic(final Map<String, ?> dic) {
        gifs = new ArrayList<TextGifInfo>();
        if ( dic.containsKey("gifs") && dic.get("gifs") instanceof List ) {
            List<Map<String, ?>> arr = (List)dic.get("gifs");
            for(int i=0;i<arr.size();i++) {
                TextGifInfo gif = new TextGifInfo(arr.get(i));
                gif.strStoragePath = strStoragePath;
                gifs.add(gif);
            }
        }
        try {
            String strPath = strStoragePath + "input.txt";
            _strInput = FileHelper.readFileAsString(strPath);
            if(_strInput != null && _strInput.length() > 0) {
                for (int i = 0; i < gifs.size(); i++) {
                    TextGifInfo gif = gifs.get(i);
                    gif.strInput = _strInput;
                }
            }
        } catch(Throwable e) {

        }
    }

    /**
     * Resolves both paths canonically, so a path whose .. segments leave the folder returns false.
     * The trailing separator makes a base of /x/cat reject /x/cat2/a.json, which a plain prefix
     * test would accept.
     */
    private boolean inStorage(final String strPath) {
        try {
            String base = new File(String.valueOf(strStoragePath)).getCanonicalPath();
            if(!base.endsWith(File.separator))
                base += File.separator;
            return new File(strPath).getCanonicalPath().startsWith(base);
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Does nothing when the file is missing or outside the storage folder. Read or parse errors
     * are swallowed and keep the previous gifs list.
     */
    private void loadGifs() {
        String strPath = strStoragePath;
        strPath += strCategoryID + ".json";
        File it = new File(strPath);
        if(inStorage(strPath) && it.exists()) {
            try {
                String strJson = FileHelper.readFileAsString(strPath);
                if (strJson != null) {
                    loadDic(JsonHelper.toMap(strJson));
                }
            } catch (Throwable e) {

            }
        }
    }

    public void updateGifs() {
        // The download runs on a background thread. onPostExecute runs on the main thread, so the
        // reload and the notification happen there.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void ... params) {
                String strPath = strStoragePath;
                strPath += strCategoryID + ".json";
                if(!inStorage(strPath))
                    return false;
                // The boolean from FileHelper.download decides whether the category is reloaded
                // and marked watched.
                return FileHelper.download(strJsonURL, strPath);
            }

            @Override
            protected void onPostExecute(Boolean updated) {
                if(updated) {
                    loadGifs();

                    watch();

                    NotificationCenter.defaultCenter().postNotification(OnlineTextCategoryUpdated, null);
                }
            }

        };
        task.execute();

    }

    /**
     * String.compareTo orders character by character, so the category counts as watched when the
     * stored time sorts at or after strModifyDate. A missing or empty watch.txt means not watched.
     */
    public boolean watched() {
        boolean isWatched = false;
        String strPath = strStoragePath + "watch.txt";
        try {
            String strTimestamp = FileHelper.readFileAsString(strPath);
            if(strTimestamp != null && strTimestamp.length() != 0 && strTimestamp.compareTo(strModifyDate) >= 0)
                isWatched = true;
        } catch(Throwable e) {

        }

        return isWatched;
    }

    /**
     * Creates the storage folder first so the write has somewhere to go. With a null modify time
     * nothing is written.
     */
    public void watch() {
        File d = new File(strStoragePath);
        d.mkdirs();

        try {
            String strPath = strStoragePath + "watch.txt";
            if(strModifyDate != null)
                FileHelper.writeFileAsString(strPath, strModifyDate);
        } catch(Throwable e) {

        }

    }
}
