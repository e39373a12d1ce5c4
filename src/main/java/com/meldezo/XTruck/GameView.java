/*
 * A GL view that owns a GameRenderer and feeds it input. Key presses go straight to native
 * onKeyDown. Touch events are copied and queued onto the GL thread, where they become native touch
 * down, up and move calls. The constructors publish the view and its activity through the static
 * mInstance and mGameAct, which GameRenderer reads for its Context and for exit and store calls.
 */
package com.meldezo.XTruck;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GameView extends GLSurfaceView {
	
	public static GameView mInstance;
	public static GameAct mGameAct;
	public GameRenderer mGR;
	
	/**
	 * ptx/pty are indexed by pointer id. ptx0/pty0/ptid0 are indexed by pointer position in the
	 * event. Ten slots bound both.
	 */
	final int MAX_POINT_CNT = 10;
	float[] ptx = new float[MAX_POINT_CNT];
	float[] pty = new float[MAX_POINT_CNT];
	float[] ptx0 = new float[MAX_POINT_CNT];
	float[] pty0 = new float[MAX_POINT_CNT];
	int[] ptid0 = new int[MAX_POINT_CNT];
	private boolean mIsTouchDown = false;
	
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// The key always reaches native code first. On SDK 4 or lower, Back also exits the game
		// and is consumed.
		if(mGR != null) mGR.onKeyDown(keyCode);
		int ver = getAndroidSDKVersion();
		if(ver <= 4 && keyCode == KeyEvent.KEYCODE_BACK) {
			mGameAct.GameExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Build.VERSION.SDK is a string. If it isn't a number, 0 is returned, which takes the
	 * single-touch path.
	 */
	public static int getAndroidSDKVersion() {
        int version = 0;
	    try {
	        version = Integer.valueOf(Build.VERSION.SDK);
	    } catch (NumberFormatException e) {
	        Log.e("getAndroidSDKVersion", e.toString());
	    }
	    return version;
	}

	public GameView(Context mContext, AttributeSet as, GameAct mGameActivity) {
		super(mContext, as);

		// Set our renderer
		mInstance = this;
		mGR = new GameRenderer();
		setRenderer(mGR);
		requestFocus();
		setFocusableInTouchMode(true);
		mIsTouchDown = false;
		mGameAct = mGameActivity;
	}

	public GameView(Context mContext, GameAct mGameActivity) {
		super(mContext);

		// Set our renderer
		mInstance = this;
		mGR = new GameRenderer();
		setRenderer(mGR);
		requestFocus();
		setFocusableInTouchMode(true);
		mGameAct = mGameActivity;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent uEvent) {
		// The host recycles uEvent once this returns, so the queued runnables read a copy.
		final MotionEvent event = MotionEvent.obtain(uEvent);
		int ver = getAndroidSDKVersion();
		final int action = event.getAction();
		// Multi-pointer MotionEvent methods exist from SDK 5 on.
		if(ver >= 5) {
			queueEvent(new Runnable() {
				public void run() {
					if(mGR != null) {
						// With fingers of ids 0 and 2, index 0 fills ptx0[0] and ptx[0], and index
						// 1 fills ptx0[1] and ptx[2]. Move sends the index-ordered arrays, so ids
						// travel in ptid0.
						int pc = event.getPointerCount();
						for(int i = 0; i < pc; ++i) {
							ptx0[i] = event.getX(i);
							pty0[i] = event.getY(i);
							int pi = event.getPointerId(i);
							ptid0[i] = pi;
							ptx[pi] = ptx0[i];
							pty[pi] = pty0[i];
						}
						if(action == MotionEvent.ACTION_DOWN) {
							mGR.onTouchDown(pc, ptx0[0], pty0[0], ptid0[0]);
							mIsTouchDown = true;
						}
						else if(MotionEvent.ACTION_UP == action) {
							mGR.onTouchUp(pc, ptx0[0], pty0[0], ptid0[0]);
							mIsTouchDown = false;
						}
						else if(MotionEvent.ACTION_MOVE == action) {
							mGR.onTouchMove(pc, ptx0, pty0, ptid0);
						}
						else {
							// For secondary pointers, bits 8 and up hold the pointer index and the
							// low byte holds the action. For example, 0x0105 is index 1,
							// ACTION_POINTER_DOWN. The position comes from ptx/pty by id, as
							// filled just above.
							int pid = event.getPointerId(action >> 8);
							int actionCode = action & 0xff;
							if(MotionEvent.ACTION_POINTER_DOWN == actionCode) mGR.onTouchDown(pc, ptx[pid], pty[pid], pid);				
							else if(MotionEvent.ACTION_POINTER_UP == actionCode) mGR.onTouchUp(pc, ptx[pid], pty[pid], pid);
						}
					}
					// Frees the copy taken in onTouchEvent once the GL thread is done with it.
					event.recycle();
				}
			});
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else {
			// Older platforms report one pointer, so it is sent as pointer 0 with count 1.
			queueEvent(new Runnable() {
				public void run() {
					if(mGR != null) {
						int pc = 1;
						for(int i = 0; i < pc; ++i) {
							ptx[i] = event.getX();
							pty[i] = event.getY();
							ptid0[i] = 0;
						}
						if(action == MotionEvent.ACTION_DOWN) {
							mGR.onTouchDown(pc, ptx[0], pty[0], 0);
							mIsTouchDown = true;
						}
						else if(MotionEvent.ACTION_UP == action) {
							mGR.onTouchUp(pc, ptx[0], pty[0], 0);
							mIsTouchDown = false;
						}
						else if(MotionEvent.ACTION_MOVE == action) mGR.onTouchMove(pc, ptx, pty, ptid0);
					}
					event.recycle();
				}
			});
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Consuming every event keeps the rest of each gesture coming to this view.
		return true;
	}
}
