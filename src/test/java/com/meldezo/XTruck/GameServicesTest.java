/*
 * Checks the game-facing services other than billing, mostly through the renderer of a game
 * brought to its surface: exit pages, browser links, sound effects and music, the text texture,
 * vibration, asset offsets and the custom dialog. Private SoundManager and renderer fields are
 * read through ReflectionHelpers, and started activities are taken from the launching activity's
 * shadow.
 */
package com.meldezo.XTruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import cn.telvebex.api.GameInterface;
import cn.telvebex.ui.GameExitActivity;
import cn.telvebex.ui.GameExitFinalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.util.List;

public class GameServicesTest extends AppTest {

	private static Activity started(Activity from, Class<? extends Activity> page) {
		Intent in = shadowOf(from).getNextStartedActivity();
		// The class check comes before building, so a wrong page fails here with its class name.
		assertEquals(page.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(page, in).setup().get();
	}

	private static GameRenderer renderer() {
		toGame(true);
		return GameView.mInstance.mGR;
	}

	private static SoundManager sounds(GameRenderer gr) {
		// mSM is private in the renderer, so it is read by reflection.
		return ReflectionHelpers.getField(gr, "mSM");
	}

	@Test
	public void backAsksToExitAndOnlyConfirmEndsTheGame() {
		GameAct act = toGame(true);
		act.onBackPressed();
		Activity exit = started(act, GameExitActivity.class);
		// The negative answer closes only the exit page; the second round's positive answer
		// finishes the game.
		assertEquals("确定要退出游戏吗？", dialog(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(exit.isFinishing());
		assertFalse(act.isFinishing());
		act.onBackPressed();
		started(act, GameExitActivity.class);
		dialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}

	@Test
	public void gamesOwnExitCallOpensTheExitPage() throws Exception {
		GameAct act = toGame(true);
		GameView.mInstance.mGR.gameExit();
		Intent in = null;
		// The start comes later than the call returns, so this polls for up to 500 × 10 ms = 5 s.
		for (int i = 0; i < 500 && (in = shadowOf(act).getNextStartedActivity()) == null; i++) Thread.sleep(10);
		assertEquals(GameExitActivity.class.getName(), in.getComponent().getClassName());
	}

	@Test
	public void finalExitPageOpensTheExitUrlAndCloses() {
		GameAct act = Start.launch().get();
		GameInterface.runExitingView();
		Activity page = started(act, GameExitFinalActivity.class);
		// The final page's own started intent carries the exit URL as its data.
		assertEquals(GameInterface.G_10086_CN_EXIT, shadowOf(page).getNextStartedActivity().getDataString());
		assertTrue(page.isFinishing());
	}

	@Test
	public void moreGamesOpenTheStockBrowserAndNoContextOpensNothing() {
		GameAct act = toGame(true);
		GameView.mInstance.mGR.viewMoreGames();
		Intent in = shadowOf(act).getNextStartedActivity();
		assertEquals("com.android.browser.BrowserActivity", in.getComponent().getClassName());
		assertEquals(GameInterface.G_10086_CN_MORE, in.getDataString());
		// With a null context nothing is started and nothing is thrown.
		GameInterface.openUrl(null, GameInterface.G_10086_CN_MORE);
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void soundsPlayAtStreamVolumeAndPitchOnlyWhileAllowedAndLoaded() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Effect volume is expected as stream volume over its maximum; with a maximum of 15,
		// volume 6 would give 0.4.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		GameRenderer gr = renderer();
		int id = (int) gr.loadSound("click.wav");
		gr.setFxPitch(id, 1.5f);
		gr.playSound(id);
		// Sound off blocks the second play, and unloading blocks the third, so exactly one
		// playback is recorded.
		gr.setSoundAllow(0);
		gr.playSound(id);
		gr.setSoundAllow(1);
		gr.unloadSound(id);
		gr.playSound(id);
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(sounds(gr).mSndPool), "playedSounds");
		assertEquals(1, played.size());
		assertEquals(6f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), played.get(0).leftVolume, 0.001f);
		assertEquals(1.5f, played.get(0).rate, 0.001f);
		assertEquals(-1, gr.loadSound("missing.wav"));
	}

	@Test
	public void musicLoadsFromAssetsPlaysPausesAndStops() {
		GameRenderer gr = renderer();
		assertTrue(gr.loadMusic("click.wav"));
		ShadowMediaPlayer player = shadowOf(sounds(gr).mMedPlayer);
		// ASSERT makes any illegal player state change fail the test, so each step must be legal
		// for the player's current state.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		gr.playMusic();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		gr.pauseMusic();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		gr.stopMusic();
		assertFalse(sounds(gr).mMedPlayer.isPlaying());
		// After stopMusic, playMusic must bring the player back to STARTED.
		gr.playMusic();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		gr.setMusicLoop(false);
		assertFalse(sounds(gr).mMedPlayer.isLooping());
		gr.unloadMusic();
		assertNull(sounds(gr).mMedPlayer);
		assertFalse(gr.loadMusic("missing.wav"));
	}

	@Test
	public void releaseAllReleasesThePoolAndPlayerThatExist() {
		SoundManager sm = sounds(renderer());
		// The first releaseAll runs with no player loaded and must not throw; the second ends the
		// loaded player.
		sm.releaseAll();
		sm.loadMusic("click.wav");
		ShadowMediaPlayer player = shadowOf(sm.mMedPlayer);
		sm.releaseAll();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void textQuadIsAPowerOfTwoTextureBoundThroughGl() {
		GameRenderer gr = renderer();
		assertTrue(gr.genTextQuad(7, "SPEED\n120 km/h", 16f));
		assertEquals("glBindTexture [3553, 7]", ShadowLog.getLogsForTag("gl").get(0).msg);
		for (String side : new String[] { "Width", "Height" }) {
			int text = ReflectionHelpers.getField(gr, "mLastText" + side);
			int tex = ReflectionHelpers.getField(gr, "mLastTTex" + side);
			// Each texture side is the smallest power of two at least the text's size: text 100
			// wide gives 128, since 64 < 100 ≤ 128 < 200.
			assertTrue(side, Integer.bitCount(tex) == 1 && tex >= text && tex < 2 * text);
		}
		// An empty string still yields a texture.
		assertTrue(gr.genTextQuad(8, "", 16f));
	}

	@Test
	public void vibratorIsFoundAndVibrates() {
		GameRenderer gr = renderer();
		assertTrue(gr.checkVibrator());
		gr.vibrate(300);
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(v).getMilliseconds());
	}

	@Test
	public void assetOffsetPointsAtTheAssetInsideTheApk() throws Exception {
		GameRenderer gr = renderer();
		// The offset is where the asset's bytes start inside the APK; a WAV file starts with RIFF,
		// so reading there proves the offset.
		long offset = gr.getAssetFileOffset("click.wav");
		RandomAccessFile apk = new RandomAccessFile(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir, "r");
		byte[] head = new byte[4];
		apk.seek(offset);
		apk.readFully(head);
		apk.close();
		assertEquals("RIFF", new String(head, "US-ASCII"));
		// A missing asset gives -1.
		assertEquals(-1, gr.getAssetFileOffset("missing.wav"));
	}

	@Test
	public void customDialogShowsContentAndHidesClose() {
		CDialog d = new CDialog(Start.launch().get(), "继续游戏？");
		d.setDefaultStyle();
		d.hideBtnClose();
		d.showDialog();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("继续游戏？", ((TextView) shown.findViewById(R.id.content)).getText().toString());
		// hideBtnClose leaves the close view GONE rather than merely hidden.
		assertEquals(View.GONE, shown.findViewById(R.id.close).getVisibility());
		assertTrue(shown.isShowing());
		d.closeDialog();
		assertFalse(shown.isShowing());
	}
}
