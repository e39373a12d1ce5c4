package com.meldezo.XTruck;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

/**
 * Sound effects use a SoundPool and music uses one MediaPlayer. Effects are kept in parallel
 * arrays at indexes 0..mLoadedSfx-1: pool ID, last stream ID (-1 means none) and playback rate.
 */
public class SoundManager {
	
	private int mSfxID[];
	private int mSfxStream[];
	private float mSfxRate[];
	private int mLoadedSfx;
	private static final int MAX_SFX_COUNT = 50;
	
	private Context mCtx;
	public SoundPool mSndPool;
	public MediaPlayer mMedPlayer;
	
	public SoundManager(Context uCtx) {
	    // Initialize the local members.
	    mCtx = uCtx;
	    // Support 5 sound for the moment.
	    mSndPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	    mSfxID = new int[MAX_SFX_COUNT];
	    mSfxStream = new int[MAX_SFX_COUNT];
	    mSfxRate = new float[MAX_SFX_COUNT];
	    mLoadedSfx = 0;
	}
	
	public boolean loadMusic(int resId) {
		if(mMedPlayer != null) {
			mMedPlayer.stop();
			mMedPlayer.release();
		}
		mMedPlayer = MediaPlayer.create(mCtx, resId);
		return (mMedPlayer != null);
	}
	
	/**
	 * Replaces any current player. The new one loops and is prepared synchronously. If the asset
	 * can't be opened or prepared, mMedPlayer is null and the method returns false.
	 */
	public boolean loadMusic(String filename) {
		if(mMedPlayer != null) {
			mMedPlayer.stop();
		    mMedPlayer.release();
		    mMedPlayer = null;
		}
		try{
			AssetFileDescriptor afd = mCtx.getAssets().openFd(filename);
			mMedPlayer = new MediaPlayer();
	        mMedPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
	        afd.close();
	        mMedPlayer.setLooping(true);
	        mMedPlayer.prepare();
	    }catch(IOException e){
	    	e.printStackTrace();
	    	unloadMusic();
	    	return false;
	    }
		return true;
	}
	
	public void unloadMusic() {
		if(mMedPlayer != null) {
		    mMedPlayer.release();
		    mMedPlayer = null;
		}
	}
	
	/**
	 * Appends at mLoadedSfx. The arrays hold MAX_SFX_COUNT entries, and each new sound starts at
	 * rate 1.0 with no stream.
	 */
	public int loadSound(int resId) {
		int sndID = mSndPool.load(mCtx, resId, 1);
		mSfxRate[mLoadedSfx] = 1.0f;
		mSfxID[mLoadedSfx] = sndID;
	    mSfxStream[mLoadedSfx] = -1;
	    ++mLoadedSfx;
		return sndID;
	}
	
	/**
	 * Same bookkeeping as loadSound(int). Returns -1 without adding an entry when the asset can't
	 * be opened.
	 */
	public int loadSound(String filename) {
		try{
	        AssetFileDescriptor afd = mCtx.getAssets().openFd(filename);
	        int sndID = mSndPool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);
	        afd.close();
	        mSfxRate[mLoadedSfx] = 1.0f;
	        mSfxID[mLoadedSfx] = sndID;
	        mSfxStream[mLoadedSfx] = -1;
	        ++mLoadedSfx;
	        return sndID;
	    }catch(IOException e){
	    	e.printStackTrace();
	    	return -1;
	    }
	}
	
	/**
	 * The rate is only stored here. It takes effect on the next playSound; SoundPool accepts 0.5
	 * to 2.0.
	 */
	public void setFxPitch(int sndId, float fxPitch){
	    // Find id.
	    int sndIdx = -1;
	    for (int sfx = 0; sfx < mLoadedSfx; sfx++) {
	      // Check if it is the right one.
	      if (mSfxID[sfx] == sndId) {
	        sndIdx = sfx;
	        break;
	      }
	    }
	    // Check if we find it meanwhile.
	    if (sndIdx == -1){
	    	Log.e("XTruck", "Can't find sound id:" + sndId);
	      // The id isn't found.
	      return;
	    }
	    mSfxRate[sndIdx] = fxPitch;
	}
	
	/**
	 * Later entries shift down one place to keep the list dense. The pool unload runs even when
	 * the ID isn't in the list.
	 */
	public void unloadSound(int sndID) {
		// First find id.
	    int sndIdx = -1;
	    for (int sfx = 0; sfx < mLoadedSfx; sfx++) {
	      // Check if it is the right one.
	      if (mSfxID[sfx] == sndID) {
	        sndIdx = sfx;
	        break;
	      }
	    }
	    
	    if (sndIdx != -1) {
	      // Stops the stream while sndIdx still points at this sound, before the shift.
	      stopSound(sndID);

	      // Shift the list behind this one.
	      for (int sfx = sndIdx; sfx < mLoadedSfx-1; sfx++) {
	        mSfxID[sfx] = mSfxID[sfx+1];
	        mSfxRate[sfx] = mSfxRate[sfx+1];
	        mSfxStream[sfx] = mSfxStream[sfx+1];
	      }

	      // Decrease count.
	      --mLoadedSfx;
	    }
	    
	    mSndPool.unload(sndID);
	}
	
	public void playMusic() {
		// A paused track also restarts from 0 here. Use resumeMusic to continue from where it
		// stopped.
		if((mMedPlayer != null) && !(mMedPlayer.isPlaying())) {
		    // Begin the song from the start
			mMedPlayer.seekTo(0);
		    mMedPlayer.start();
		}
	}
	
	public void pauseMusic(){
		if(mMedPlayer != null) mMedPlayer.pause();
	}
	
	/**
	 * Prepares the stopped player again, so a later playMusic can start it.
	 */
	public void stopMusic(){
		if(mMedPlayer != null) {
			mMedPlayer.stop();
			try {
				mMedPlayer.prepare();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void resumeMusic() {
		if((mMedPlayer != null) && !(mMedPlayer.isPlaying())) mMedPlayer.start();
	}
	
	public void playSound(int sndID) {
		// When sound is muted, nothing plays and the recorded stream stays unchanged.
		if(!GameRenderer.mSoundAllow) return;
		AudioManager mgr = (AudioManager)mCtx.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume follows the music stream level, for example 9 / 15 = 0.6 on both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;
		// Find id.
	    int sndIdx = -1;
	    for (int sfx = 0; sfx < mLoadedSfx; sfx++) {
	      // Check if it is the right one.
	      if (mSfxID[sfx] == sndID) {
	        sndIdx = sfx;
	        break;
	      }
	    }
	    
	    if (sndIdx == -1) {
	      Log.e("XTruck", "Can't find sound id:" + sndID);
	      return; 
	    }
	    
		// Only the latest stream per sound is kept, so stopSound stops only that one.
		mSfxStream[sndIdx] = mSndPool.play(sndID, volume, volume, 1, 0, mSfxRate[sndIdx]);
	}
	
	public void stopSound(int sndID) {
		// Find id.
	    int sndIdx = -1;
	    for (int sfx = 0; sfx < mLoadedSfx; sfx++) {
	      // Check if it is the right one.
	      if (mSfxID[sfx] == sndID) {
	        sndIdx = sfx;
	        break;
	      }
	    }
	    
	    if (sndIdx == -1) {
	      Log.e("XTruck", "Can't find sound id:" + sndID);
	      return; 
	    }
	    
		mSndPool.stop(mSfxStream[sndIdx]);
	    mSfxStream[sndIdx] = -1;
	}
	
	public void releaseAll() {
	    if(mSndPool != null){
	    	mSndPool.release();
	        mLoadedSfx = 0;
		}
	    if(mMedPlayer != null){
	    	mMedPlayer.stop();
			mMedPlayer.release();
		}
	 }
}
