/*
 * Declares JNI entry points in the native library "show" for GIF decoding, pixel copying and GIF
 * encoding; the library loads on first class initialisation.
 */
package com.welbelix.libgif;

public class NativeDecoder {
	static {
		System.loadLibrary("show");
	}

	public native int decodeGif(byte[] id, byte[] gifData, short[] prefix,
			byte[] suffix, byte[] pixelStack, GifDecoder.Data data);

	public native byte[] setPicture(byte[] id, Integer w, Integer h, Integer q);

	public native void setPixels(byte[] id, int[] dest, int[] src, int srcX,
			int srcY, boolean transp, int act_w, int w, int h, int q);

	public native long createEncoder(String filePath, int w, int h);

	public native void addFrame(long id, byte[] pixels, int byteCount,
			int width, int height);

	public native void finish(long id);
}
