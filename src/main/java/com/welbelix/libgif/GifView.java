/*
 * An ImageView whose GIF or still-image bytes are decoded and animated by the shared
 * GifViewManager rather than by the view itself. Each constructor registers the view with that
 * manager. setGifImage and setGifData hand raw bytes over under _lock and clear _decoded, after
 * which the manager's draw thread builds the decoder or bitmap and posts frames back through its
 * Handler.
 */
package com.welbelix.libgif;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welbelix.lib.FileHelper;
import com.welbelix.zhizuoqi.R;

import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GifView extends ImageView {
	/**
	 * Guards _data and _decoded, which the manager's draw thread reads while the UI thread may
	 * replace them.
	 */
	Lock _lock = new ReentrantLock();
	/**
	 * False means _data changed since the draw thread last built _gifDecoder or _staticImage, so
	 * it must rebuild them.
	 */
	boolean _decoded = false;
	byte[] _data = null;
	GifDecoder _gifDecoder = null;
    Bitmap _staticImage = null;
    long _lastFrameTime = 0;
    private boolean pause = false ;
	
	public GifView(Context context) {
		super(context);
		init(context);
	}
    int mRotate;
	Drawable mBg = null;
	
	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView);
        mBg = a.getDrawable(R.styleable.GifView_background_image);
		mRotate = a.getInt(R.styleable.GifView_rotate, 0);
        a.recycle();

		init(context);
	}
	
	private void init(Context context) {
		// The context must be an Activity, or this cast throws ClassCastException.
		GifViewManager.sharedManager((Activity)context).register(this);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setGifImage(InputStream is) {
		byte[] content = null;
		
		// If reading fails, content stays null, and the manager skips views with null data, so the
		// view stays blank.
		try {
			content = FileHelper.readBytes(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { is.close(); } catch (Exception e) {}
		}
		setGifData(content);
	}

	public void setGifData(byte[] data) {
		_lock.lock();
		_data = data;
		_decoded = false;
		_lock.unlock();
		// Clears the old picture until the draw thread posts the first frame of the new data.
		setImageBitmap(null);
	}
	
	public void playAnimation(){
		if(pause == true)
			pause = false ;
	}
	
	public void pauseAnimation(){
		if(pause == false)
			pause = true;
	}
}
