/*
 * Holds one saved photo sticker: an id plus optional top and bottom captions. It converts the
 * sticker to and from a string map for JSON storage, and builds the sticker's GIF, thumbnail and
 * original file paths under the shared sticker folder.
 */
package com.welbelix.zhizuoqi;

import java.util.HashMap;
import java.util.Map;

public class PhotoStickerInfo {
    public String strID;
    public String strTopText;
    public String strBottomText;

    public PhotoStickerInfo() {

    }

    /**
     * A missing key leaves its field null, and any value that is present must be a String or the
     * cast throws.
     */
    public PhotoStickerInfo(final Map<String, ?> dic) {
        if(dic.containsKey("id"))
            strID = (String)dic.get("id");

        if(dic.containsKey("top"))
            strTopText = (String)dic.get("top");

        if(dic.containsKey("bottom"))
            strBottomText = (String)dic.get("bottom");
    }

    /**
     * Null fields are left out, so passing the map back to the map constructor restores the same
     * nulls.
     */
    public HashMap<String, ?> encodeAsDic() {
        HashMap<String, String> dic = new HashMap<String, String>();
        if(strID != null)
            dic.put("id", strID);
        if(strTopText != null)
            dic.put("top", strTopText);
        if(strBottomText != null)
            dic.put("bottom", strBottomText);
        return dic;
    }

    /**
     * stickersPath() already ends in a slash, so id "a1" gives ".../pkgs/photo/Gifs/a1.gif". A
     * null id returns just the sticker folder.
     */
    public String gifPath() {
        String strPath = PhotoStickerManager.stickersPath();
        if(strID != null)
            strPath += "Gifs/" + strID + ".gif";
        return strPath;
    }

    public String thumbPath() {
        String strPath = PhotoStickerManager.stickersPath();
        if(strID != null)
            strPath += "Thumbs/" + strID + ".gif";
        return strPath;
    }

    public String origPath() {
        String strPath = PhotoStickerManager.stickersPath();
        if(strID != null)
            strPath += "Orig/" + strID + ".gif";
        return strPath;
    }

}
