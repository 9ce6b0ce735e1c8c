/*
 * Checks non-UI parts. PhotoStickerManager must save stickers across instances and post updates.
 * FileHelper.download must keep the old file when a download fails. JsonHelper must convert nested
 * JSON and back, and TextGifInfo must parse a draw info. NotificationCenter must deliver only by
 * name.
 */
package com.welbelix.zhizuoqi;

import static org.junit.Assert.*;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class StoreAndLibraryTest {
    /**
     * Builds a sticker with only its ID and top text set.
     */
    private static PhotoStickerInfo sticker(String id, String top) {
        PhotoStickerInfo sticker = new PhotoStickerInfo();
        sticker.strID = id;
        sticker.strTopText = top;
        return sticker;
    }

    @Test
    public void savedStickersChangePhotosJsonAndPostTheirUpdate() throws Exception {
        final List<Object> posted = new ArrayList<Object>();
        // Records the data of each post under PHOTO_STICKER_UPDATED. Two inserts, one modify and
        // one remove give the 4 posts asserted below.
        NotificationCenter.defaultCenter().addObserver(PhotoStickerManager.PHOTO_STICKER_UPDATED, (o, data) -> posted.add(data));
        PhotoStickerManager manager = new PhotoStickerManager();
        assertTrue(manager.savedStickers().isEmpty());
        manager.insertGif(sticker("a", "上"));
        manager.insertGif(sticker("b", "下"));
        // posted.get(1) is the second insert, whose index arrives as the string "1".
        assertEquals("1", ((Map<?, ?>) posted.get(1)).get("index"));
        // "B" finds the sticker saved as "b", so the ID lookup ignores case, as do the modify with
        // "B" and the removeGif("A") that follow.
        assertEquals(1, manager.indexFor("B"));
        manager.modifySticker(sticker("B", "改"));
        assertEquals("1", ((Map<?, ?>) posted.get(2)).get("index"));
        manager.removeGif("A");
        // Index 5 is past the one remaining sticker and posts nothing, so the count stays at 4.
        manager.removeGif(5);
        assertEquals(4, posted.size());

        // A fresh manager reads the saved stickers back, showing the changes were persisted; the
        // ID is now "B" from the modify.
        List<PhotoStickerInfo> saved = new PhotoStickerManager().savedStickers();
        assertEquals(1, saved.size());
        assertEquals("B", saved.get(0).strID);
        assertEquals("改", saved.get(0).strTopText);
        assertTrue(saved.get(0).gifPath().endsWith("pkgs/photo/Gifs/B.gif"));
    }

    @Test
    public void aFailedDownloadKeepsTheOldFile() throws Exception {
        TestSupport.startServer();
        String path = UIApplication.mAppPath + "text/online.json";
        // Downloads through the local server and returns true.
        assertTrue(FileHelper.download("http://cdn.example/biaoqing/make/text/online.json", path));
        String kept = FileHelper.readFileAsString(path);
        assertTrue(kept.contains("cate_id"));
        // A missing file and a refused port both return false and leave the earlier file
        // unchanged.
        assertFalse(FileHelper.download("http://cdn.example/biaoqing/make/text/none.json", path));
        assertFalse(FileHelper.download("http://127.0.0.1:1/online.json", path));
        assertEquals(kept, FileHelper.readFileAsString(path));
    }

    @Test
    public void nestedJsonBecomesMapsAndListsAndBack() throws Exception {
        Map<String, ?> gifs = JsonHelper.toMap("{\"gifs\":[{\"id\":\"a\",\"texts\":[{\"frame_start\":\"2\",\"text_area\":\"1,2,3,4\"}]}]}");
        TextGifInfo gif = new TextGifInfo((Map<String, ?>) ((List<?>) gifs.get("gifs")).get(0));
        assertEquals("a", gif.strID);
        assertEquals(2, gif.drawInfos.get(0).startFrame);
        // text_area is read as x, y, width, height: bottom 6 is top 2 plus height 4.
        assertEquals(6, gif.drawInfos.get(0).textArea.bottom);

        List<Object> list = new ArrayList<Object>();
        list.add("甲");
        list.add(gifs);
        assertEquals(list, JsonHelper.toList(JsonHelper.toJSON(list).toString()));
        // toList gives null for a JSON object, and toMap gives null for text that is not JSON.
        assertNull(JsonHelper.toList("{}"));
        assertNull(JsonHelper.toMap("not json"));
    }

    @Test
    public void anObserverHearsItsNameUntilRemoved() {
        final List<Object> heard = new ArrayList<Object>();
        Observer observer = (o, data) -> heard.add(data);
        NotificationCenter.defaultCenter().addObserver("one", observer);
        // Posts under another name, and posts after the observer is removed, are not heard.
        NotificationCenter.defaultCenter().postNotification("other", "x");
        NotificationCenter.defaultCenter().postNotification("one", "y");
        NotificationCenter.defaultCenter().removeObserver("one", observer);
        NotificationCenter.defaultCenter().postNotification("one", "z");
        assertEquals(List.of("y"), heard);
    }
}
