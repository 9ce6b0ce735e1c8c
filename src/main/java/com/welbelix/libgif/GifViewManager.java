/*
 * Drives every registered GifView from one background thread. Views are held weakly; each pass the
 * thread decodes new data, advances GIF frames whose delay has elapsed and posts a message per
 * view to a Handler, whose callback sets the view's bitmap. play must run on a thread with a
 * Looper, normally the UI thread, because it creates that Handler; pause stops the thread's work
 * and drops queued updates.
 */
package com.welbelix.libgif;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GifViewManager {
    /**
     * Lazily created singleton with no locking, so it is meant to be reached from one thread; the
     * Activity passed in is not kept.
     */
    private static GifViewManager instance = null;
    public static GifViewManager sharedManager(Activity context) {
        if(instance == null) {
            instance = new GifViewManager(context);
        }
        return instance;
    }

    protected GifViewManager(Context context) {
        // The draw thread starts here and loops forever; it posts nothing until play has created
        // _queue.
        _thread = new DrawThread();
        _thread.start();
    }
	
    /**
     * While true, the draw thread only sleeps in 200 ms steps.
     */
    private boolean _paused = false;
	private DrawThread _thread = null;
    /**
     * Created by play on the caller's Looper and nulled by pause; the draw thread reads it from
     * another thread.
     */
    private Handler _queue = null;
    /**
     * Weak references let views be garbage collected; cleared entries are dropped by the draw
     * thread.
     */
    private List<WeakReference<GifView>> _list = Collections.synchronizedList(new ArrayList<WeakReference<GifView>>());

	private class DrawThread extends Thread {
		@Override
		public void run() {
			while (true) {
				if(_paused) {
					SystemClock.sleep(200);
					continue;
				}
				// Iterates a copy so removing cleared entries and concurrent register calls cannot
				// disturb the loop.
				List<WeakReference<GifView>> iterList = new ArrayList<WeakReference<GifView>>(_list);
				for (WeakReference<GifView> item : iterList) {
                    GifView v = item.get();
                    if(v == null) {
                    		_list.remove(item);
                            Log.i("GifViewManager", String.format("0x%08X", item.hashCode()) +":GifView deleted by GC");
                            continue;
                    }
                    long curTime = new Date().getTime();
					// Views without data or not attached to a window are skipped until both hold.
					if(v._data == null || v.getWindowToken() == null)
						continue;
					v._lock.lock();
					// New data was set: discard the previous decoder or bitmap and the frame
					// timing so they are rebuilt below.
					if(v._decoded == false) {
						v._gifDecoder = null;
						v._staticImage = null;
                        v._lastFrameTime = 0;
						v._decoded = true;
					}
					if(v._gifDecoder == null && v._staticImage == null) {
						// GIF data gets a frame decoder; anything else is decoded once by
						// BitmapFactory.
						if(GifDecoder.isGifImage(v._data)) {
							v._gifDecoder = new GifDecoder();
							v._gifDecoder.setGifImage(v._data);
						} else {
							Bitmap s = BitmapFactory.decodeByteArray(v._data, 0, v._data.length);
							if (s == null) {
								// Undecodable bytes get a blank 10x10 bitmap, so _staticImage is
								// non-null and decoding is not retried every pass.
								s = Bitmap.createBitmap(10, 10,
										Bitmap.Config.ARGB_8888);
							}
							v._staticImage = s;
						}
					}
					v._lock.unlock();
					if(v._gifDecoder != null && v._gifDecoder.getCurrentFrame() != null) {
                        // Frame delay is floored at 100 ms: a delay of 20 or 0 still waits 100 ms,
                        // and with the 50 ms sleep frames land about 100 to 150 ms apart.
                        long curSp = Math.max(v._gifDecoder.getCurrentFrame().delay, 100);
                        if(curTime - v._lastFrameTime < curSp)
                            continue;
                        v._gifDecoder.next();
                    }
					// a static image is only posted once
					if(v._staticImage != null) {
                        // _lastFrameTime is non-zero once the still image has been posted, so it
                        // is not posted again.
                        if((v._lastFrameTime != 0)) {
                            continue;
                        }
                    }
                    v._lastFrameTime = curTime;
                    // Read once into a local because pause may null _queue on another thread.
                    Handler queue = _queue;
					if(queue != null) {
                        Message msg = queue.obtainMessage();
                        msg.what = 0;
                        // The message carries the weak reference, so a queued update does not keep
                        // the view alive.
                        msg.obj = item;
                        queue.sendMessage(msg);
                    }
				}
                // Sets the polling rate shared by all views.
                SystemClock.sleep(50);
			}
		}		
	}
	
	public void register(GifView view) {
        WeakReference<GifView> w = new WeakReference<GifView>(view);
		Log.d("GifViewManager", String.format("0x%08X", w.hashCode()) +":New GifView");
		_list.add(w);
	}
	
	public void play()
	{
		_paused = false;
        // The Handler binds to the calling thread's Looper, so setImageBitmap runs on that thread.
        _queue = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 0)
                {
                    // update
                    WeakReference<GifView> item = (WeakReference<GifView>)msg.obj;
                    GifView v = item.get();
                    if(v != null)
                    {
                        // Read once: the draw thread may clear _gifDecoder after new data is set.
                        GifDecoder decoder = v._gifDecoder;
                        if(decoder != null)
                            v.setImageBitmap(decoder.getCurrentBitmap());
                        else if(v._staticImage != null)
                            v.setImageBitmap(v._staticImage);
                    }
                }
                // Returning false lets Handler also run its own handleMessage, which does nothing
                // here.
                return false;
            }
        });
    }
	
	public void pause() {
		_paused = true;
        if(_queue != null)
        {
            // Drops frame updates already queued so none reach views after the activity pauses.
            _queue.removeMessages(0);
            _queue = null;
        }
	}
}
