/*
 * Runs the game screen. onCreate registers the app and three purchase items with GameInterface,
 * then shows an opening animation. When the animation ends, a logo video plays in a
 * ScaleVideoView. When the video completes or fails, onCompletion builds the GameView and shows
 * it. The lifecycle methods pass pause, resume, stop and destroy on to the view's mGR once it
 * exists, and pair the wake lock with pause and resume. The sound choice made during the animation
 * is kept in GameRenderer.mOneTimeSound. When sound is off, the music stream is muted during the
 * video and its saved volume is restored afterwards.
 */
package com.meldezo.XTruck;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.telvebex.animation.OpeningAnimation;
import cn.telvebex.api.GameInterface;
import cn.telvebex.api.GameInterface.AnimationCompleteCallback;
import cn.telvebex.api.GameInterface.GameExitCallback;
import cn.telvebex.gamebilling.BillingInfo;

import java.util.Locale;

public class GameAct extends Activity
	implements MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	public static final String DEBUG_TAG = "XTruck";
	private WakeLock mWL = null;
	private GameView mGV = null;
	public static boolean IS_CHINESE = false;
	private OpeningAnimation mOpAni;
	private int mSystemVol;
	
	/**
	 * Only the country is checked, not the language, and it must equal "CN" exactly. For example,
	 * zh_TW leaves IS_CHINESE false.
	 */
	public static void initLanguage(Resources r) {
		IS_CHINESE = false;
		Locale l = r.getConfiguration().locale;
		if (l.getCountry().equals("CN"))
			IS_CHINESE = true;
	}
	
    @Override
    public void onBackPressed() {
        GameExit();
    }
    
    /**
     * The activity finishes only when exit is confirmed; cancelling leaves the game running
     * unchanged.
     */
    public void GameExit(){
		GameInterface.exit(new GameExitCallback() {
			@Override
			public void onConfirmExit() {
				GameAct.this.finish();
			}

			@Override
			public void onCancelExit() {
			}
		});
    }
    
    @Override
    protected void onDestroy() {
	Log.d(DEBUG_TAG, "onDestory");
	super.onDestroy();
	// mGV stays null until the logo video ends, so a destroy before that skips the game release.
	if (mGV != null) {
		mGV.mGR.releaseGame();
	}
	if(mWL != null) {
	    	mWL.release();
	}
	// After the game and the wake lock are released, System.exit(0) ends the whole process.
	System.exit(0);
    }

    @Override
    protected void onPause() {
	Log.d(DEBUG_TAG, "onPause");
	if (mGV != null) {
	    mGV.mGR.onPause();
	}
	if(mWL != null) mWL.release();
	super.onPause();
    }

    @Override
    protected void onRestart() {
	Log.d(DEBUG_TAG, "onRestart");
	super.onRestart();
    }

    @Override
    protected void onResume() {
	Log.d(DEBUG_TAG, "onResume");
	super.onResume();
	if (mGV != null) {
	    mGV.mGR.onResume();
	}
	if(mWL != null) mWL.acquire();
    }

    @Override
    protected void onStart() {
	Log.d(DEBUG_TAG, "onStart");
	super.onStart();
    }

    @Override
    protected void onStop() {
	Log.d(DEBUG_TAG, "onStop");
	if (mGV != null) {
	    mGV.mGR.onStop();
	}
	super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Each BillingInfo is given a display name, two strings and a number, all passed through
	// unchanged.
	GameInterface.initializeApp(this, "疯狂卡车", "Example Co.", "000-00000000", "", 
			new BillingInfo[] {  
					new BillingInfo("1000金币","716F47A6E15022338D07FC9B11F52D0543B5534CCEB2CE24F6944F8E3A9B6464A9D02EBD950B525C","YOUR_BILLING_CODE_1", 50),	
					new BillingInfo("5000金币","716F47A6E15022338D07FC9B11F52D0543B5534CCEB2CE248C0B744AC9FBDDCBA9D02EBD950B525C","YOUR_BILLING_CODE_2", 100),	
					new BillingInfo("12000金币","716F47A6E15022338D07FC9B11F52D0543B5534CCEB2CE244D254319FFF475F0A9D02EBD950B525C","YOUR_BILLING_CODE_3", 200),
					}
				);
	
	//show opening animation
	mOpAni = new OpeningAnimation(this, new AnimationCompleteCallback() {
			@Override
			public void onAnimationCompleted(boolean isMusicEnabled) {
				// mSystemVol is saved only on the muted path, and onCompletion restores it only on
				// that same path.
				GameRenderer.mOneTimeSound = isMusicEnabled;
				if(!isMusicEnabled) {
					AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					mSystemVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				}
				ScaleVideoView mVV = new ScaleVideoView(GameAct.this.getApplicationContext());
				GameAct.this.setContentView(mVV);
				// The video is addressed as a raw resource by package name and resource id.
				mVV.setVideoURI(Uri.parse("android.resource://com.meldezo.XTruck/" + R.raw.logov));
				mVV.setOnPreparedListener(GameAct.this);
				mVV.setOnCompletionListener(GameAct.this);
				mVV.setOnErrorListener(GameAct.this);
			}
	});
	initLanguage(this.getResources());
	
	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	// The screen stays bright while the game is in front: onPause releases this lock and onResume
	// takes it again. It isn't reference counted, so a second acquire or release does nothing.
	mWL = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, DEBUG_TAG);
	mWL.setReferenceCounted(false);
	mWL.acquire();

	// requestWindowFeature has to come before the first setContentView, which shows the opening
	// animation.
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                             WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(mOpAni);
   }

	/**
	 * Also reached from onError, so a video that can't play still leads into the game.
	 */
	public void onCompletion(MediaPlayer mp) {
		if(!GameRenderer.mOneTimeSound) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
		}
		mp.stop();
		// The GameView is built from the application context plus this activity. Requesting focus
		// lets it receive key input.
		mGV = new GameView(getApplication(), this);
		GameAct.this.setContentView(mGV);
		mGV.requestFocus();
		mGV.setFocusable(true);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.setLooping(false);
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onCompletion(mp);
		// Handled, so the player doesn't call onCompletion a second time.
		return true;
	}
}
