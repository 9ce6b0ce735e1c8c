/*
 * Per-frame record for a GifDecoder: delay, data offset, disposal and transparency fields, with
 * nextFrame linking frames into a singly linked list.
 */
package com.welbelix.libgif;

public class GifFrame {
    public int frameNo;
    public int delay;
	public GifFrame nextFrame=null;
    int lrx, lry, lrw, lrh;
    int transIndex;
    int dispose;
    int lastDispose;
    int lastBgColor;
    boolean transparency;
    GifDecoder decoder;
    public int offset;
    
    public GifFrame(GifDecoder dec, int offset, int del) {
        decoder = dec;
        this.offset = offset;
        delay = del;
    }
}
