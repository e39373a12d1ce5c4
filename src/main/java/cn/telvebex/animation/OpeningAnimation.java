package cn.telvebex.animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;

import cn.telvebex.api.GameInterface;
import cn.telvebex.gamebilling.ResourcesUtil;
import cn.telvebex.ui.GameOpenActivity;

/**
 * The first screen: a plain placeholder shown while raw/opening_sound plays, then a question
 * whether music should be on. The answer goes to GameOpenActivity.musicEnabled and, once, to the
 * callback.
 */
public class OpeningAnimation extends View {

	private Activity mActivity;
	private GameInterface.AnimationCompleteCallback mCallback;
	private boolean mStarted = false;
	private boolean mAnswered = false;

	public OpeningAnimation(Activity act, GameInterface.AnimationCompleteCallback callback) {
		super(act);
		mActivity = act;
		mCallback = callback;
		setBackgroundColor(Color.rgb(0x20, 0x30, 0x60));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mStarted) return;
		mStarted = true;
		// The question follows the sound; without a player it comes at once.
		MediaPlayer mp = MediaPlayer.create(mActivity, ResourcesUtil.getId("opening_sound", GameInterface.ResourceType.RAW));
		if (mp == null) {
			askMusic();
			return;
		}
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
				askMusic();
			}
		});
		mp.start();
	}

	private void askMusic() {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mAnswered) return;
				mAnswered = true;
				boolean enabled = which == DialogInterface.BUTTON_POSITIVE;
				GameOpenActivity.musicEnabled = enabled;
				mCallback.onAnimationCompleted(enabled);
			}
		};
		new AlertDialog.Builder(mActivity).setMessage("是否开启音乐？")
				.setPositiveButton("是", answer).setNegativeButton("否", answer)
				.setCancelable(false).show();
	}
}
