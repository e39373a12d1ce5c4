/*
 * Connects a GLSurfaceView to native game code. The GL callbacks forward frame and resize events
 * to native methods. On the first surface creation, it builds the SoundManager, hands the APK
 * path, files and cache directories, language and one-time-sound flag to native code, and then
 * calls initGame. The other public methods wrap Java services: sound and music through the
 * SoundManager, asset offsets, text drawn into GL textures, vibration, billing and exit. The
 * static flag mSoundAllow is shared with SoundManager, whose playSound checks it before each
 * effect.
 */
package com.meldezo.XTruck;

import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import cn.telvebex.api.GameInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Global sound switch, changed by setSoundAllow; while it is false, SoundManager.playSound
	 * returns without playing.
	 */
	public static boolean mSoundAllow = true;
	/**
	 * Records whether setSoundAllow last resumed (true) or paused (false) the music.
	 */
	public static boolean mSoundPlaying = false;
	
	/**
	 * Makes onSurfaceCreated set up only once per renderer, even when the GL surface is created
	 * again. mGL keeps the first GL handle, and genTextQuad draws through it.
	 */
	private boolean mIsCreated = false;
	private GL10 mGL;
	
	private int mLastTextWidth, mLastTextHeight, mLastTTexWidth, mLastTTexHeight;
	/**
	 * Read only inside the one-time setup in onSurfaceCreated, so it must be set before the first
	 * surface is created to reach native code.
	 */
	public static boolean mOneTimeSound = false;
	
	/**
	 * Null until onSurfaceCreated. Before then, each sound wrapper below only logs an error and
	 * returns -1, false or nothing.
	 */
	private SoundManager mSM;
	
	public GameRenderer() {
		super();
	}
	
	public void onDrawFrame(GL10 gl) {
		renderFrame();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		resizeWindow(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if(!mIsCreated) {
			mIsCreated = true;
			mGL = gl;
			
	        // Order matters here: native state is released first, then every path and setting is
	        // passed in, and initGame comes last.
	        checkExtensions(gl);
			releaseGame();
			mSM = new SoundManager(GameView.mInstance.getContext());
			
	        ApplicationInfo ai;
			ai = GameView.mInstance.getContext().getApplicationInfo();	        
	        setApkFile(ai.sourceDir);
	        File fileDir;
	        fileDir = GameView.mInstance.getContext().getFilesDir();
	        // Either directory can be null; the matching native setter is then skipped.
	        if(fileDir != null) setFilesDir(fileDir.getPath());
	        fileDir = GameView.mInstance.getContext().getCacheDir();
	        if(fileDir != null) setCacheDir(fileDir.getPath());
	        // Native code gets 1 when GameAct.IS_CHINESE is set, otherwise 0.
	        setLanguage(GameAct.IS_CHINESE ? 1 : 0);
	        setOneTimeSound(mOneTimeSound);
	        initGame();
		}
	}

	private void checkExtensions(GL10 gl) {
		String extensions;
	        
        // Retrieve the extension list.       
        extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        
        if (extensions.contains("draw_texture")) {
        }
        
        if (extensions.contains("vertex_buffer_object ")) {
        }
        
        String mRenderer = gl.glGetString(GL10.GL_RENDERER);
        if (mRenderer.contains("PixelFlinger")) {
        }
     }

	/**
	 * The SoundManager id is widened to long. The result is -1 both when there is no manager and
	 * when the asset can't be opened.
	 */
	public long loadSound(String filename) {
		if(mSM != null) return mSM.loadSound(filename);
		else Log.e("XTruck", "loadSound called with mSM equal null!");
		return -1;
	}

	public void playSound(int resource) {
		if(mSM != null) mSM.playSound(resource);
		else Log.e("XTruck", "playSound called with mSM equal null!");
	}

	public void stopSound(int resource){
		if(mSM != null) mSM.stopSound(resource);
		else Log.e("XTruck", "stopSound called with mSM equal null!");
	}
	
	public void setFxPitch(int resource, float fxPitch){
		if(mSM != null) mSM.setFxPitch(resource, fxPitch);
		else Log.e("XTruck", "setFxPitch called with mSM equal null!");
	}
	
	public void unloadSound(int resource) {
		if(mSM != null) mSM.unloadSound(resource);
		else Log.e("XTruck", "unloadSound called with mSM equal null!");
	}

	public boolean loadMusic(String filename) {
		if(mSM != null) return mSM.loadMusic(filename);
		else Log.e("XTruck", "loadMusic called with mSM equal null!");
		return false;
	}
	
	public void playMusic() {
		if(mSM != null) mSM.playMusic();
		else Log.e("XTruck", "playMusic called with mSM equal null!");
	}
	
	public void pauseMusic(){
		if(mSM != null) mSM.pauseMusic();
		else Log.e("XTruck", "pauseMusic called with mSM equal null!");
	}
	
	public void stopMusic(){
		if(mSM != null) mSM.stopMusic();
		else Log.e("XTruck", "stopMusic called with mSM equal null!");
	}
	
	/**
	 * Affects only the current player. SoundManager.loadMusic turns looping back on for each new
	 * player.
	 */
	public void setMusicLoop(boolean mLoop) {
		if(mSM != null) {
			if(mSM.mMedPlayer != null) mSM.mMedPlayer.setLooping(mLoop);
		}
		else Log.e("XTruck", "setMusicLoop called with mSM equal null!");
	}
	
	public void unloadMusic() {
		if(mSM != null){
			Log.d("XTruck", "unloadMusic called!");
			mSM.unloadMusic();
		}
		else Log.e("XTruck", "unloadMusic called with mSM equal null!");
	}
	
	/**
	 * Returns where the asset starts inside the APK file. It returns -1 when openFd throws, as it
	 * does for an asset stored compressed.
	 */
	public long getAssetFileOffset(String sFilePath) {
		long retOff = -1;    
		AssetManager assetManager = GameView.mInstance.getContext().getAssets();
	    try {
	    	AssetFileDescriptor afd = assetManager.openFd(sFilePath);
	    	retOff = afd.getStartOffset();
	    	afd.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return retOff;
	}

	/**
	 * Splits the text on newlines and sizes a power-of-two texture to the widest line and the sum
	 * of line heights. It draws the lines there and uploads them to nTextureId. Sizes are left in
	 * mLastTextWidth/Height (text) and mLastTTexWidth/Height (texture). The return value is always
	 * true.
	 */
	public boolean genTextQuad(int nTextureId, String strText, float fntSize) {
		
		final String[] mStrTexts = strText.split("\n");
		final int mLines = mStrTexts.length;
		String mStr;
		int mTLen;
		
		mLastTextHeight = 0;
		mLastTextWidth = 0;
		
		Paint mPaint;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(fntSize);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.MONOSPACE);
		
		// Paint.ascent() is negative, so it is negated. Both parts are rounded up to whole pixels:
		// an ascent of -11.2 and a descent of 2.9 give a line height of 12 + 3 = 15.
		int mAscent = (int)Math.ceil(-mPaint.ascent());
		int mDescent = (int)Math.ceil(mPaint.descent());
		int mLineHeight = mAscent+mDescent;
		
		for(int i = 0; i < mLines; i++) {
			mStr = mStrTexts[i];
			mTLen = (int)Math.ceil(mPaint.measureText(mStr));
			mLastTextHeight += mLineHeight;
			if(mLastTextWidth < mTLen) mLastTextWidth = mTLen;
		}
		
		// Round the texture size up to a power of two.
		mLastTTexWidth = Math.max(mLastTextWidth, 1);
		// A power of two stays as it is; anything else goes up to the next one. For example, 100
		// becomes 128 and 129 becomes 256. An empty text still gets a texture 1 px wide.
		if ((mLastTTexWidth != 1) && (((mLastTTexWidth & (mLastTTexWidth - 1)) != 0))) {                
			int i = 1;
			while (i < mLastTTexWidth) {
				i *= 2;
			}
			mLastTTexWidth = i;
		}
		
		// Height is rounded the same way: three lines of 15 px make 45, which becomes 64.
		mLastTTexHeight = mLastTextHeight;
		if ((mLastTTexHeight != 1) && (((mLastTTexHeight & (mLastTTexHeight - 1)) != 0))) {                
			int i = 1;
			while (i < mLastTTexHeight) {
				i *= 2;
			}
			mLastTTexHeight = i;
		}
		
		Bitmap mBitmap;
		Canvas mCanvas;
		// ALPHA_8 keeps only coverage, so the white paint colour isn't stored. The glyph shapes
		// live in the alpha channel.
		mBitmap = Bitmap.createBitmap(mLastTTexWidth, mLastTTexHeight, Bitmap.Config.ALPHA_8);
		mCanvas = new Canvas(mBitmap);
		mBitmap.eraseColor(0x00000000);
		
		// Baselines step by mLineHeight, starting at mAscent. With ascent 12 and descent 3 they sit
		// at 12, 27, 42.
		for(int i = 0; i < mLines; i++) mCanvas.drawText(mStrTexts[i], 0, mAscent + mLineHeight * i, mPaint);
		// Uses the GL handle saved in onSurfaceCreated, so this must run on the GL thread after
		// that.
		mGL.glBindTexture(GL10.GL_TEXTURE_2D, nTextureId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
		// texImage2D has already copied the pixels into GL, so the bitmap can be freed at once.
		mBitmap.recycle();
		mBitmap = null;
		mCanvas = null;
		mPaint = null;
		mStrTexts[0] = null;
		
	    return true;
	}
	
	public void gameExit(){
		// GameExit runs on a new thread. Looper.prepare gives that thread a message queue, and
		// Looper.loop then blocks, serving it.
		Thread action = new Thread() {
			public void run() {
				Looper.prepare();
				GameView.mGameAct.GameExit();
				Looper.loop();
			}
		};
		action.start();		
	}
	
	/**
	 * Music changes only on a transition. Turning sound off pauses the music; turning it back on
	 * calls playMusic, which restarts the track from the beginning. Repeating the current setting
	 * leaves the music alone.
	 */
	public void setSoundAllow(int mAllow){
		if(mAllow == 0) {
			if(mSoundAllow) {
				pauseMusic();
				mSoundPlaying = false;
			}
			mSoundAllow = false;
		}
		else {
			if(!mSoundAllow){
				playMusic();
				mSoundPlaying = true;
			}
			mSoundAllow = true;	
		}
	}
	
	/**
	 * hasVibrator is looked up by reflection, so this also runs on platforms whose Vibrator lacks
	 * it. A missing method means true; a missing class or a failed invocation means false.
	 */
	public boolean checkVibrator(){
		Vibrator vib = (Vibrator)GameView.mInstance.getContext().getSystemService(Service.VIBRATOR_SERVICE);
		Class<?> vibClass = null;
		try {
			vibClass = Class.forName("android.os.Vibrator");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if(vibClass == null) return false;
		Method mHasVib = null;		
		try {
			mHasVib = vibClass.getDeclaredMethod("hasVibrator");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if(mHasVib == null) return true; // hasVibrator() is missing, so a vibrator is assumed to be present
		Boolean mHasVibratorOut = false;
		try {
			mHasVibratorOut = (Boolean)mHasVib.invoke(vib, (Object[]) null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return mHasVibratorOut;		
	}
	
	public void vibrate(long milliseconds) {
		Log.d("XTruck", "vibrate " + milliseconds + " ms");
		Vibrator vib = (Vibrator)GameView.mInstance.getContext().getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
	
	public void OFSubmitScore(String strBoardID, int nScore, String strDisplayPoint) {
	}
	
	public void OFUnlockAchievement(String strAchieveId) {
	}
	
	public void OFOpenLeaderboards() {
	}
	
	public void runBillingView(final int nProdId) {
		Log.i("XTruck", "runBillingView with id:" + nProdId);
		// The product id and 3 go to GameInterface. On success, the same id is forwarded to native
		// onBillingSuccess.
		GameInterface.runBillingView(nProdId, 3, new GameInterface.GameBillingCallback() {
			public void onBillingSuccess() {
				Log.i("XTruck", "onBillingSuccess with id:" + nProdId);
				GameRenderer.this.onBillingSuccess(nProdId);
			}
		});
	}
	
	public void viewMoreGames() {
		Log.i("XTruck", "viewMoreGames in action!");
		GameInterface.viewMoreGames(GameView.mGameAct);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	//							JNI Methods
	//
//////////////////////////////////////////////////////////////////////////////////////////////
	
	public native void initGame();
	
	public native void releaseGame();
	
	public native void renderFrame();
	
	public native void resizeWindow(int width, int height);
	
	public native void onKeyDown(int keyCode);
	
	/**
	 * Arguments are the pointer count, the position of the pointer that changed, and its pointer
	 * id, as GameView supplies them.
	 */
	public native void onTouchDown(int pointCount, float ptx, float pty, int pid);
	
	public native void onTouchUp(int pointCount, float ptx, float pty, int pid);
	
	public native void onTouchMove(int pointCount, float ptx[], float pty[], int pid[]);
	
	public native void setFilesDir(String path);
	
	public native void setCacheDir(String path);
	
	public native void setOneTimeSound(boolean isOnetime);
	
	public native void setLanguage(int isChinese);
	
	public native void setApkFile(String path);
	
	public native void onPause();
	
	public native void onResume();
	
	public native void onStop();
	
	public native void onBillingSuccess(int nProdId);
	
	static {
        // Loads the native library when the class initializes, before any native method above can
        // be called.
        System.loadLibrary("gameapp");
	}
}
