package com.meldezo.XTruck;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the app as the host would: launches GameAct, lets the opening run, answers the music
 * question, completes the intro video and gives the game screen a surface and one frame. Run it
 * with `mvn -q test -Dtest=Start`; the tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		step("launch GameAct: SDK set up, opening shown, opening sound plays");
		GameAct act = launch().get();
		step("opening sound ends: the music question is asked; answer yes");
		answerMusic(true);
		step("intro video " + shadowOf((android.widget.VideoView) content(act)).getVideoURIString() + " completes");
		finishVideo(act);
		step("game screen " + content(act).getClass().getSimpleName() + ": surface created, changed to 800x480, one frame");
		toSurface(GameView.mInstance.mGR);
		step("done");
	}

	private static void step(String s) {
		System.out.println("== " + s);
	}

	/**
	 * Every media source plays for one second.
	 */
	public static ActivityController<GameAct> launch() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		return Robolectric.buildActivity(GameAct.class).setup();
	}

	public static void answerMusic(boolean on) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(on ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void finishVideo(GameAct act) {
		shadowOf((android.widget.VideoView) content(act)).getOnCompletionListener().onCompletion(new MediaPlayer());
	}

	public static void toSurface(GameRenderer gr) {
		GL10 gl = StandInGL.create();
		gr.onSurfaceCreated(gl, null);
		gr.onSurfaceChanged(gl, 800, 480);
		gr.onDrawFrame(gl);
	}

	public static android.view.View content(GameAct act) {
		return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	}
}
