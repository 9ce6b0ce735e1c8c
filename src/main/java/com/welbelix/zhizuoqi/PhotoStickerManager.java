/*
 * Keeps the list of saved photo stickers, loaded once from photos.json in the sticker folder and
 * rewritten in full after each change. The shared instance comes from sharedManager(). Callers
 * must call savedStickers() before the insert, modify, index and remove methods, because those use
 * the list it creates. Each mutation saves the whole list and then posts PHOTO_STICKER_UPDATED
 * through NotificationCenter. The userInfo holds the affected index as a string for inserts and
 * edits, and is null for removals.
 */
package com.welbelix.zhizuoqi;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhotoStickerManager {

    private static PhotoStickerManager _instance = null;
    /**
     * Null until savedStickers() first runs; after that the same list is reused and never reloaded
     * from disk.
     */
    private LinkedList<PhotoStickerInfo> _savedStickers = null;
    public static String PHOTO_STICKER_UPDATED = "PHOTO_STICKER_UPDATED";

    /**
     * Makes sure the Gifs, Thumbs and Orig subfolders used by PhotoStickerInfo's path methods
     * exist; mkdirs also creates any missing parent folders.
     */
    public PhotoStickerManager() {
        String strPath = stickersPath();
        File d = new File(strPath + "Gifs");
        if(!d.exists())
            d.mkdirs();
        d = new File(strPath + "Thumbs");
        if(!d.exists())
            d.mkdirs();
        d = new File(strPath + "Orig");
        if(!d.exists())
            d.mkdirs();
    }

    public static PhotoStickerManager sharedManager() {
        if(_instance == null)
            _instance = new PhotoStickerManager();
        return _instance;
    }

    public static String stickersPath() {
        return UIApplication.mAppPath + "pkgs/photo/";
    }

    /**
     * If reading or parsing throws, the exception is swallowed and the list stays empty. The empty
     * list is still cached, so later calls do not retry. Entries in the photos array that are not
     * maps are skipped.
     */
    public List<PhotoStickerInfo> savedStickers()
    {
        if(_savedStickers == null) {
            _savedStickers = new LinkedList<PhotoStickerInfo>();
            String strPath = stickersPath();
            strPath += "photos.json";
            try {
                String strJson = FileHelper.readFileAsString(strPath);
                Map<String, ?> dic = JsonHelper.toMap(strJson);
                if(dic != null && dic.containsKey("photos")) {
                    List<?> arr = (List)dic.get("photos");
                    for(int i=0; i<arr.size();i++) {
                        Object item = arr.get(i);
                        if(item instanceof Map) {
                            Map<String, Object> itemDic = (Map)item;
                            PhotoStickerInfo sticker = new PhotoStickerInfo(itemDic);
                            _savedStickers.add(sticker);
                        }
                    }
                }

            }
            catch (Throwable e) {

            }
        }

        return _savedStickers;
    }

    /**
     * Rebuilds {"photos": [...]} from the in-memory list and overwrites photos.json. Write
     * failures are ignored, so memory and disk can differ afterwards.
     */
    public void save() {
        // 写入本地
        HashMap<String, Object> rootDic = new HashMap<String, Object>();
        ArrayList<Object> arr = new ArrayList<Object>();
        for(int i=0;i<_savedStickers.size();i++) {
            PhotoStickerInfo sticker = _savedStickers.get(i);
            HashMap<String, ?> dic = sticker.encodeAsDic();
            if(dic != null)
                arr.add(dic);
        }
        rootDic.put("photos", arr);
        String strPath = stickersPath();
        strPath += "photos.json";
        try {
            String jsonString = JsonHelper.toJSON(rootDic).toString();
            FileHelper.writeFileAsString(strPath, jsonString);
        } catch(Throwable e) {

        }
    }

    public void insertGif(final PhotoStickerInfo sticker) {
        _savedStickers.add(sticker);

        save();

        HashMap<String, Object> userInfo = new HashMap<String, Object>();
        // The new sticker is last, so when the list now holds 3 items the index sent is "2".
        userInfo.put("index", "" + (_savedStickers.size() - 1));
        NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, userInfo);
    }

    /**
     * Matches ids ignoring case and returns the first hit, or -1 when none matches.
     */
    public int indexFor(final String strID) {
        for(int i=0;i<_savedStickers.size();i++) {
            PhotoStickerInfo current = _savedStickers.get(i);
            if(current.strID.equalsIgnoreCase(strID))
                return i;
        }
        return -1;
    }

    /**
     * Replaces the first entry whose id matches ignoring case. If none matches, nothing is
     * replaced, but the list is still saved and the notification carries index "-1".
     */
    public void modifySticker(final PhotoStickerInfo sticker) {
        int index = -1;
        for(int i=0;i<_savedStickers.size();i++) {
            PhotoStickerInfo current = _savedStickers.get(i);
            if(current.strID.equalsIgnoreCase(sticker.strID)) {
                _savedStickers.set(i, sticker);
                index = i;
                break;
            }
        }
        save();

        HashMap<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("index", "" + index);
        NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, userInfo);
    }

    public void removeGif(final String strID) {
        if(strID != null) {
            // Walks backwards so removing an element does not shift the ones still to visit. Every
            // entry with a matching id is removed, not just the first.
            for(int i=_savedStickers.size() - 1;i >= 0;i--) {
                PhotoStickerInfo sticker = _savedStickers.get(i);
                if(sticker.strID.equalsIgnoreCase(strID))
                    _savedStickers.remove(i);
            }
            save();
            NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, null);
        }
    }

    /**
     * An out-of-range index is ignored, with no save and no notification.
     */
    public void removeGif(int index) {
        if(index >= 0 && index < _savedStickers.size()) {
            _savedStickers.remove(index);
            save();
            NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, null);
        }

    }

}
