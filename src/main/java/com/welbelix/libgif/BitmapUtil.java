package com.welbelix.libgif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
    /** The image file scaled down so that its longer side is at most size; null if it can't be decoded. */
    public static Bitmap scaleImage(String path, int size) {
        if (path == null || size <= 0)
            return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int w = o.outWidth, h = o.outHeight, m = Math.max(w, h), sample = 1;
        if (w <= 0 || h <= 0)
            return null;
        while (m / (sample * 2) >= size)
            sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null || m <= size)
            return b;
        // the target size comes from the file's own size, not from the sampled one
        w = Math.max(1, (w * size + m / 2) / m);
        h = Math.max(1, (h * size + m / 2) / m);
        if (b.getWidth() == w && b.getHeight() == h)
            return b;
        Bitmap s = Bitmap.createScaledBitmap(b, w, h, true);
        if (s != b)
            b.recycle();
        return s;
    }
}
