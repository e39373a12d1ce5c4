package com.meldezo.XTruck;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps: the app taken to its game screen, and the lines that reached the game's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static GameAct toGame(boolean music) {
		GameAct act = Start.launch().get();
		Start.answerMusic(music);
		Start.finishVideo(act);
		Start.toSurface(GameView.mInstance.mGR);
		return act;
	}

	static List<String> game() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gameapp")) lines.add(item.msg);
		return lines;
	}

	/**
	 * Waits for lines that the GL thread sends.
	 */
	static List<String> gameAfter(String last) throws InterruptedException {
		for (int i = 0; i < 500 && !game().contains(last); i++) Thread.sleep(10);
		return game();
	}

	/**
	 * Clicks a button of the latest alert dialog; returns its message.
	 */
	static String dialog(int click) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		d.getButton(click).performClick();
		idle();
		return message;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
