/*
 * Represents one template GIF that users caption with their own text, and builds the captioned GIF
 * on demand. The template is downloaded once and cached as <id>_orig.gif. Results are cached as
 * <id>_<hash>.gif, where hash is the caption list's hashCode, so the same texts reuse the file.
 * makeFor() returns cached bytes at once, or starts a background build that decodes every frame,
 * renders each caption through its TextGifDrawInfo, composites and encodes a new GIF, then posts
 * OnlineTextGifUpdated. The isMaking flag blocks a second build and hides cached results while a
 * build runs.
 */
package com.welbelix.zhizuoqi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;
import com.welbelix.libgif.GifDecoder;
import com.welbelix.libgif.GifFrame;
import com.welbelix.libgif.NativeDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextGifInfo {
    public static String OnlineTextGifUpdated = "OnlineTextGifUpdated";
    public String strID;
    public String strGifURL;
    public String strThumbURL;
    public ArrayList<TextGifDrawInfo> drawInfos;

    /**
     * Set by TextGifCategory after construction; every file path in this class starts with it.
     */
    public String strStoragePath;
    public String strInput;
    public String strDefaultInput;
    /**
     * Once textArray() has run, that method returns _textArray without touching disk, even if
     * setTextArray(null) later cleared it.
     */
    private boolean arrayLoaded = false;
    public ArrayList<String> _textArray;
    /**
     * True while a background build runs; every return path of the build resets it.
     */
    public boolean isMaking = false;

    /**
     * Entries in texts that are not maps are skipped. drawInfos keeps the order of the rest, and
     * that order lines up by index with the caption list.
     */
    public TextGifInfo(final Map<String, ?> dic) {
        if( dic.containsKey("thumb") )
            strThumbURL = (String)dic.get("thumb");

        if( dic.containsKey("gif") )
            strGifURL = (String)dic.get("gif");

        if( dic.containsKey("id"))
            strID = (String)dic.get("id");

        if( dic.containsKey("default_input"))
            strDefaultInput = (String)dic.get("default_input");

        arrayLoaded = false;
        drawInfos = new ArrayList<TextGifDrawInfo>();
        if ( dic.containsKey("texts") && dic.get("texts") instanceof List ) {
            List<?> arr = (List)dic.get("texts");
            for(int i=0;i<arr.size();i++) {
                Object item = arr.get(i);
                if(item instanceof Map) {
                    Map<String, ?> info = (Map)item;
                    TextGifDrawInfo drawInfo = new TextGifDrawInfo(info);
                    drawInfos.add(drawInfo);
                }
            }
        }
    }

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
     * Called from the background task. It downloads strGifURL on first use, and returns null if
     * the path is outside the storage folder or the download fails.
     */
    private byte[] gifData() {
        String strPath = strStoragePath + strID + "_orig.gif";
        if(!inStorage(strPath))
            return null;
        File file = new File(strPath);
        byte[] gifData = null;
        if(file.exists()) {
            gifData = FileHelper.getBytesFromFile(file);
        }
        else if(FileHelper.download(strGifURL, strPath)) {
            gifData = FileHelper.getBytesFromFile(new File(strPath));
        }

        return gifData;
    }

    /**
     * If setTextArray() ran first, that list is returned as is. Otherwise the saved <id>_name.txt
     * JSON list is used; failing that, a one-item list holding strDefaultInput, or else an empty
     * list. Read errors fall through to the default.
     */
    public ArrayList<String> textArray() {
        if(arrayLoaded) {
            return _textArray;
        }

        if(_textArray == null) {
            String strPath = strStoragePath + strID + "_name.txt";
            String strText = null;
            try {
                if (inStorage(strPath) && FileHelper.fileExistAt(strPath))
                    strText = FileHelper.readFileAsString(strPath);
            } catch(Throwable e) {

            }
            if(strText != null && strText.length() != 0) {
                List<String> arr = (List<String>) JsonHelper.toList(strText);
                if(arr != null) {
                    _textArray = new ArrayList<String>();
                    _textArray.addAll(arr);
                }
            }
            if(_textArray == null) {
                _textArray = new ArrayList<String>();
                if(strDefaultInput != null)
                    _textArray.add(strDefaultInput);
            }
        }

       arrayLoaded = true;

        return _textArray;
    }

    /**
     * The in-memory list is replaced even when the path check fails and nothing is written. A null
     * list is kept in memory only.
     */
    public void setTextArray(final ArrayList<String> arr) {
        _textArray = arr;
        if(_textArray != null) {
            String strPath = strStoragePath + strID + "_name.txt";
            if(!inStorage(strPath))
                return;
            try {
                String jsonString = JsonHelper.toJSON(arr).toString();
                FileHelper.writeFileAsString(strPath, jsonString);
            } catch(Throwable e) {

            }
        }
    }

    /**
     * List hashCode depends on content and order: ["a"] gives 31 + 97 = 128, so the file is
     * <id>_128.gif. Returns null while a build is running.
     */
    public String existGifPath(final ArrayList<String> stringArray) {
        if(isMaking)
            return null;

        String strPath = strStoragePath + strID + "_" + stringArray.hashCode() + ".gif";
        if(!inStorage(strPath))
            return null;
        File file = new File(strPath);
        if(file.exists()) {
            return strPath;
        }
        else
            return null;
    }

    /**
     * Uses the same cache file and rules as existGifPath(), but returns the file's bytes instead
     * of its path.
     */
    public byte[] existGifData(final ArrayList<String> stringArray) {
        if(isMaking)
            return null;
        String strPath = strStoragePath + strID + "_" + stringArray.hashCode() + ".gif";
        if(!inStorage(strPath))
            return null;
        File file = new File(strPath);
        byte[] gifData = null;
        if(file.exists()) {
            gifData = FileHelper.getBytesFromFile(file);
        }
        return gifData;
    }

    /**
     * Returns cached bytes immediately when the file exists. Otherwise it returns null and, unless
     * the list is empty or a build is already running, starts a build. The build writes the cache
     * file and posts OnlineTextGifUpdated on success, after which the caller can ask again.
     */
    public byte[] makeFor(final ArrayList<String> stringArray) {
        if(stringArray == null)
            return null;
        String strPath = strStoragePath + strID + "_" + stringArray.hashCode() + ".gif";
        if(!inStorage(strPath))
            return null;
        File file = new File(strPath);
        byte[] gifData = null;
        if(file.exists()) {
            gifData = FileHelper.getBytesFromFile(file);
        }
        else {
            if(stringArray.size() == 0) {
                return gifData;
            }
            if(isMaking) {
                return gifData;
            }
            // Set before the task starts, so a second call made before the task runs cannot start
            // another build.
            isMaking = true;
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // This local array shadows the outer gifData, which the method will return as
                    // null because no cached file existed.
                    byte[] gifData = gifData();
                    Boolean bSuccess = false;
                    if (gifData != null && gifData.length != 0 ) {
                        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
                        if (GifDecoder.isGifImage(gifData)) {
                            GifDecoder decoder = new GifDecoder();
                            decoder.setGifImage(gifData);
                            // Decoding stops when the decoder has no next frame, when it returns
                            // frame number 0 again after wrapping around, or when it yields no
                            // bitmap.
                            GifFrame frame = decoder.next();
                            do {
                                Bitmap bitmap = decoder.getCurrentBitmap();
                                if (bitmap == null)
                                    break;
                                images.add(bitmap);
                                frame = decoder.next();
                            }while (frame != null && frame.frameNo != 0);
                        } else {
                            // Data that is not a GIF is treated as a still image and gives a
                            // single frame.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(gifData, 0, gifData.length);
                            if(bitmap != null)
                                images.add(bitmap);
                        }

                        if(images.size() == 0) {
                            isMaking = false;
                            return false;
                        }

                        ArrayList<Bitmap> textArr = new ArrayList<Bitmap>();
                        for(int i=0;i<drawInfos.size();i++) {
                            TextGifDrawInfo drawInfo = drawInfos.get(i);
                            String str = null;
                            // Captions beyond the list reuse its last string: with 3 draw infos
                            // and texts ["a","b"], the third caption renders "b".
                            if(i < stringArray.size())
                                str = stringArray.get(i);
                            else
                                str = stringArray.get(stringArray.size() - 1);
                            byte[] textData = drawInfo.renderTextFor(str);
                            // One failed caption aborts the whole build before the encoder is
                            // created, so no file is written.
                            if(textData == null) {
                                isMaking = false;
                                return false;
                            }

                            Bitmap b = BitmapFactory.decodeByteArray(textData, 0, textData.length);
                            if(b == null) {
                                isMaking = false;
                                return false;
                            }

                            textArr.add(b);
                        }

                        // The output size comes from the first frame; each frame is drawn at 0,0
                        // onto a canvas of this size.
                        Bitmap source = images.get(0);
                        int w = source.getWidth();
                        int h = source.getHeight();
                        int frameCount = images.size();
                        NativeDecoder encoder = new NativeDecoder();

                        long pointer = encoder.createEncoder(strPath, 160, 0);
                        for(int i=0; i<frameCount; i++) {
                            Bitmap b = images.get(i);
                            Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                            Canvas c = new Canvas(newb);
                            // The white fill comes first, so transparent areas of the frame turn
                            // white in the output.
                            c.drawColor(Color.WHITE);
                            c.drawBitmap(b, 0, 0, null);
                            for(int j=0;j<drawInfos.size() && j < textArr.size(); j++) {
                                TextGifDrawInfo textInfo = drawInfos.get(j);

                                // Captions are drawn in drawInfos order, so a later caption paints
                                // over an earlier one where they overlap.
                                if(textInfo.startFrame <= i && textInfo.endFrame >= i) {
                                    Bitmap textBitmap = textArr.get(j);
                                    // Without a text area the caption is drawn at the top-left
                                    // corner.
                                    Rect area = textInfo.textArea != null ? textInfo.textArea : new Rect();
                                    c.drawBitmap(textBitmap, area.left, area.top, null);
                                }
                            }

                            try {
                                // Copies the raw ARGB_8888 pixels, rowBytes per row. For a
                                // 200-pixel-wide frame with no row padding that is 800 bytes per
                                // row.
                                ByteBuffer buffer = ByteBuffer.allocate(newb.getRowBytes() * h);
                                newb.copyPixelsToBuffer(buffer);
                                ((Buffer) buffer).flip();
                                byte[] rgb = new byte[newb.getRowBytes() * h];
                                // The flip above moved the position back to the start, so this
                                // reads all rowBytes*h bytes that were copied.
                                buffer.get(rgb, 0, rgb.length);
                                encoder.addFrame(pointer, rgb, rgb.length, w, h);
                                // Each composite bitmap is recycled right after encoding, so only
                                // one extra frame is held at a time.
                                newb.recycle();
                            }catch (Throwable e){
                                Log.i("draw exception", String.valueOf(e.getMessage()));
                                // When any frame fails, the encoder is closed and the partly
                                // written file deleted, so existGifPath() will not find it.
                                encoder.finish(pointer);
                                new File(strPath).delete();
                                isMaking = false;
                                return false;
                            }
                        }

                        // finish() closes the output, so the cache file is complete only after
                        // this call.
                        encoder.finish(pointer);
                        isMaking = false;
                        bSuccess = true;
                    }
                    else
                        isMaking = false;
                    return bSuccess;
                }

                @Override
                protected void onPostExecute(Boolean bSuccess) {
                    // Runs on the main thread. Observers call makeFor() or existGifData() again to
                    // get the finished bytes.
                    if (bSuccess) {
                        NotificationCenter.defaultCenter().postNotification(OnlineTextGifUpdated, null);
                    }
                }

            };
            task.execute();
        }

        return gifData;
    }

}
