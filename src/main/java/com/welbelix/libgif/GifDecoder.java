package com.welbelix.libgif;

import android.graphics.Bitmap;

/**
 * A GIF decoder. setGifImage parses the stream's structure once into a chain of GifFrames (each
 * frame's offset is the position of its image descriptor, 0x2C); next() decodes the following
 * frame onto the running ARGB canvas and makes a new Bitmap of it. After the last frame next()
 * starts again at frame 0 on a clear canvas. Disposal 2 clears the frame's area to transparent,
 * disposal 3 restores the canvas that was there before the frame.
 */
public class GifDecoder {
    /** The LZW tables and the colour indexes of the frame being decoded. */
    public static class Data {
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] pixelStack = new byte[4097];
        byte[] pixels;
    }

    private static final int[] PASS_START = {0, 4, 2, 1}, PASS_STEP = {8, 8, 4, 2};
    private static final int MAX_PIXELS = 1 << 24;

    private byte[] in;
    private int width, height;
    private int[] globalColors;
    private GifFrame first, current;
    private boolean started;
    private int[] image, saved;
    private volatile Bitmap bitmap;
    private final Data data = new Data();

    public static boolean isGifImage(byte[] d) {
        return d != null && d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8'
                && (d[4] == '7' || d[4] == '9') && d[5] == 'a';
    }

    public void setGifImage(byte[] d) {
        in = d;
        first = current = null;
        started = false;
        image = saved = null;
        bitmap = null;
        if (!isGifImage(d) || d.length < 13)
            return;
        width = u16(6);
        height = u16(8);
        int flags = d[10] & 0xff, p = 13;
        globalColors = null;
        if ((flags & 0x80) != 0) {
            int n = 2 << (flags & 7);
            if (p + 3 * n > d.length)
                return;
            globalColors = colors(p, n);
            p += 3 * n;
        }
        int delay = 0, trans = -1, dispose = 0, count = 0;
        GifFrame last = null;
        while (p < d.length) {
            int b = d[p] & 0xff;
            if (b == 0x21 && p + 1 < d.length) {
                if ((d[p + 1] & 0xff) == 0xF9 && p + 6 < d.length && (d[p + 2] & 0xff) >= 4) {
                    int f = d[p + 3] & 0xff;
                    dispose = (f >> 2) & 7;
                    delay = u16(p + 4) * 10;
                    trans = (f & 1) != 0 ? d[p + 6] & 0xff : -1;
                }
                p = skipBlocks(p + 2);
            } else if (b == 0x2C && p + 10 < d.length) {
                int f = d[p + 9] & 0xff, q = p + 10;
                if ((f & 0x80) != 0)
                    q += 3 * (2 << (f & 7));
                int end = q < d.length ? skipBlocks(q + 1) : -1;
                int x = u16(p + 1), y = u16(p + 3), w = u16(p + 5), h = u16(p + 7);
                int cw = Math.max(width, x + w), ch = Math.max(height, y + h);
                if (end < 0 || (long) cw * ch > MAX_PIXELS)
                    break;
                width = cw;
                height = ch;
                GifFrame fr = new GifFrame(this, p, delay);
                fr.frameNo = count++;
                fr.lrx = x;
                fr.lry = y;
                fr.lrw = w;
                fr.lrh = h;
                fr.transparency = trans >= 0;
                fr.transIndex = Math.max(trans, 0);
                fr.dispose = dispose;
                fr.lastDispose = last != null ? last.dispose : 0;
                if (last == null)
                    first = fr;
                else
                    last.nextFrame = fr;
                last = fr;
                delay = dispose = 0;
                trans = -1;
                p = end;
            } else {
                break;   // trailer (0x3B), or bytes that are not a block
            }
            if (p < 0)
                break;
        }
        if (width == 0 || height == 0)
            first = null;
    }

    public GifFrame next() {
        if (first == null)
            return null;
        GifFrame prev = current, f = started && prev.nextFrame != null ? prev.nextFrame : first;
        started = true;
        if (f == first || image == null) {
            image = new int[width * height];
        } else if (prev.dispose == 2) {
            fill(prev, null);
        } else if (prev.dispose == 3 && saved != null) {
            fill(prev, saved);
        }
        if (f.dispose == 3)
            saved = image.clone();
        try {
            draw(f);
        } catch (RuntimeException e) {
            // a broken frame keeps what was drawn of it
        }
        current = f;
        bitmap = Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888);
        return f;
    }

    /** The frame last given by next(), or the first frame before the first next(). */
    public GifFrame getCurrentFrame() {
        return started ? current : first;
    }

    /** The canvas after the last next(), a new Bitmap for every frame; null before it. */
    public Bitmap getCurrentBitmap() {
        return bitmap;
    }

    private int u16(int p) {
        return (in[p] & 0xff) | (in[p + 1] & 0xff) << 8;
    }

    /** A colour table read as 256 opaque ARGB entries (those past the table are black). */
    private int[] colors(int p, int n) {
        int[] c = new int[256];
        for (int i = 0; i < 256; i++, p += 3)
            c[i] = i < n ? 0xff000000 | (in[p] & 0xff) << 16 | (in[p + 1] & 0xff) << 8 | (in[p + 2] & 0xff)
                    : 0xff000000;
        return c;
    }

    /** The position after a chain of data sub-blocks starting at p, or -1 if it runs off the end. */
    private int skipBlocks(int p) {
        while (p < in.length) {
            int n = in[p] & 0xff;
            p += n + 1;
            if (n == 0)
                return p;
        }
        return -1;
    }

    /** Restores a frame's area: to transparent, or from a saved canvas. */
    private void fill(GifFrame f, int[] from) {
        for (int y = f.lry; y < f.lry + f.lrh; y++) {
            int o = y * width + f.lrx;
            if (from == null)
                java.util.Arrays.fill(image, o, o + f.lrw, 0);
            else
                System.arraycopy(from, o, image, o, f.lrw);
        }
    }

    private void draw(GifFrame f) {
        int p = f.offset, flags = in[p + 9] & 0xff;
        int[] act = globalColors;
        p += 10;
        if ((flags & 0x80) != 0) {
            int n = 2 << (flags & 7);
            act = colors(p, n);
            p += 3 * n;
        }
        if (act == null)
            act = colors(p, 0);
        int w = f.lrw, h = f.lrh, n = decode(p, w * h), pass = 0, line = 0;
        boolean interlace = (flags & 0x40) != 0;
        byte[] px = data.pixels;
        for (int r = 0, i = 0; r < h && i < n; r++) {
            int y = r;
            if (interlace) {
                while (line >= h && pass < 3)
                    line = PASS_START[++pass];
                y = line;
                line += PASS_STEP[pass];
            }
            int o = (f.lry + y) * width + f.lrx;
            for (int x = 0; x < w && i < n; x++, i++) {
                int c = px[i] & 0xff;
                if (!f.transparency || c != f.transIndex)
                    image[o + x] = act[c];
            }
        }
    }

    /** LZW-decodes the image data at p (code size byte, then sub-blocks); returns the pixel count. */
    private int decode(int p, int count) {
        Data t = data;
        if (t.pixels == null || t.pixels.length < count)
            t.pixels = new byte[count];
        int min = in[p++] & 0xff;
        if (min < 1 || min > 8)
            return 0;
        int clear = 1 << min, size = min + 1, mask = (1 << size) - 1, avail = clear + 2;
        int old = -1, head = 0, acc = 0, bits = 0, block = 0, n = 0;
        for (int c = 0; c < clear; c++)
            t.suffix[c] = (byte) c;
        while (n < count) {
            while (bits < size) {
                if (block == 0) {
                    if (p >= in.length || (block = in[p++] & 0xff) == 0)
                        return n;
                }
                if (p >= in.length)
                    return n;
                acc |= (in[p++] & 0xff) << bits;
                bits += 8;
                block--;
            }
            int code = acc & mask, top = 0;
            acc >>>= size;
            bits -= size;
            if (code == clear) {
                size = min + 1;
                mask = (1 << size) - 1;
                avail = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1 || code > avail || (old < 0 && code >= clear))
                break;
            if (old < 0) {
                t.pixels[n++] = (byte) code;
                old = head = code;
                continue;
            }
            int in0 = code;
            if (code == avail) {
                t.pixelStack[top++] = (byte) head;
                code = old;
            }
            while (code >= clear) {
                t.pixelStack[top++] = t.suffix[code];
                code = t.prefix[code];
            }
            head = t.suffix[code] & 0xff;
            t.pixelStack[top++] = (byte) head;
            if (avail < 4096) {
                t.prefix[avail] = (short) old;
                t.suffix[avail] = (byte) head;
                if ((++avail & mask) == 0 && avail < 4096) {
                    size++;
                    mask += avail;
                }
            }
            old = in0;
            while (top > 0 && n < count)
                t.pixels[n++] = t.pixelStack[--top];
        }
        return n;
    }
}
