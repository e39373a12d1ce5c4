/*
 * Tests drive GameAct through Start's steps (launch, music answer, video end, surface) and check
 * the calls the game receives, as listed by game(). They cover the opening sequence, the one-time
 * setup before size and frames, language choice by country, muting and restoring the music stream,
 * touch and key forwarding keyed by pointer id, lifecycle calls under the wake lock, and a launch
 * log that a local HTTP server, acting as proxy, decrypts.
 */
package com.meldezo.XTruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.telvebex.animation.OpeningAnimation;
import cn.telvebex.api.GameInterface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LaunchTest extends AppTest {

	@Test
	public void launchRunsOpeningVideoThenGame() {
		GameAct act = Start.launch().get();
		assertTrue(Start.content(act) instanceof OpeningAnimation);
		Start.answerMusic(true);
		assertTrue(GameInterface.isMusicEnabled());
		assertTrue(Start.content(act) instanceof ScaleVideoView);
		Start.finishVideo(act);
		assertSame(GameView.mInstance, Start.content(act));
		// The game screen is shown, but nothing is sent to the game until it has a surface;
		// initGame only appears after toSurface.
		assertFalse(game().contains("initGame"));
		Start.toSurface(GameView.mInstance.mGR);
		assertTrue(game().contains("initGame"));
	}

	@Test
	public void surfaceGivesGameItsSetupOnceThenSizeAndFrames() {
		GameAct act = toGame(true);
		Start.toSurface(GameView.mInstance.mGR);
		// The setup calls appear once even though the surface is given twice, while the resize and
		// frame pair repeats for each surface.
		assertEquals(Arrays.asList("releaseGame", "setApkFile " + act.getApplicationInfo().sourceDir,
				"setFilesDir " + act.getFilesDir(), "setCacheDir " + act.getCacheDir(), "setLanguage 0",
				"setOneTimeSound true", "initGame", "resizeWindow 800 480", "renderFrame",
				"resizeWindow 800 480", "renderFrame"), game());
	}

	@Test
	public void onlyCountryCnCountsAsChinese() {
		RuntimeEnvironment.setQualifiers("zh-rTW");
		toGame(true);
		RuntimeEnvironment.setQualifiers("zh-rCN");
		toGame(true);
		// Both launches record into the same list, so between them one launch must send language 0
		// and the other language 1.
		assertTrue(game().contains("setLanguage 0"));
		assertTrue(game().contains("setLanguage 1"));
	}

	@Test
	public void musicOffMutesVideoAndRestoresVolume() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A volume of 9 is a marker for checking that the volume is restored after the video.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		GameAct act = Start.launch().get();
		Start.answerMusic(false);
		assertFalse(GameInterface.isMusicEnabled());
		// Answering no silences the music stream while the intro video plays.
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		Start.finishVideo(act);
		assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		Start.toSurface(GameView.mInstance.mGR);
		assertTrue(game().contains("setOneTimeSound false"));
	}

	@Test
	public void failedVideoStillRestoresVolumeAndStartsGame() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		GameAct act = Start.launch().get();
		Start.answerMusic(false);
		// Handled, so the player doesn't complete a second time and build a second game screen.
		assertTrue(act.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertSame(GameView.mInstance, Start.content(act));
	}

	@Test
	public void touchesOfThreePointersAndKeysReachGameByPointerId() throws Exception {
		toGame(true);
		GameView gv = GameView.mInstance;
		gv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 80, 0));
		// The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT, so this marks the
		// pointer at index 1 as the one that went down.
		gv.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1));
		gv.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1, 2));
		gv.onTouchEvent(pointers(MotionEvent.ACTION_MOVE, 0, 1, 2));
		gv.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1, 2));
		// The middle finger has gone, so pointer 2 now stands at index 1.
		gv.onTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 2));
		// The last expected touch line is passed so that the queued touches have reached the game
		// before the key is sent and the list is read.
		gameAfter("onTouchUp 2 480.0 320.0 2");
		gv.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// The nine skipped entries are the setup, resize and frame calls from one surface, as in
		// the surface test. Each touch line reads count, then x, y and id per pointer; for
		// example, id 2 is at (120 + 360, 80 + 240) = (480, 320). Key code 21 is DPAD_LEFT.
		assertEquals(Arrays.asList("onTouchDown 1 120.0 80.0 0", "onTouchDown 2 300.0 200.0 1", "onTouchDown 3 480.0 320.0 2",
				"onTouchMove 3 120.0 80.0 0 300.0 200.0 1 480.0 320.0 2", "onTouchUp 3 300.0 200.0 1",
				"onTouchUp 2 480.0 320.0 2", "onKeyDown 21"), game().subList(9, 16));
	}

	@Test
	public void touchReachesGameAsItWasWhenTheHostRecyclesTheEvent() throws Exception {
		toGame(true);
		GameView gv = GameView.mInstance;
		final CountDownLatch busy = new CountDownLatch(1);
		// The runnable blocks the view's event queue, so the touch below is still waiting when its
		// MotionEvent is recycled and reused.
		gv.queueEvent(new Runnable() {
			public void run() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			}
		});
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 80, 0);
		gv.onTouchEvent(down);
		// As the host does once the event is handled: the next event reuses the object.
		down.recycle();
		MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0);
		busy.countDown();
		// The touch arrives with the coordinates it had when it was sent, not the (5, 5) of the
		// reused object.
		assertTrue(gameAfter("onTouchDown 1 120.0 80.0 0").contains("onTouchDown 1 120.0 80.0 0"));
	}

	/**
	 * Pointer id n stands at (120 + 180n, 80 + 120n).
	 */
	private static MotionEvent pointers(int action, int... ids) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 120 + 180 * ids[i];
			coords[i].y = 80 + 120 * ids[i];
		}
		// Pointer count, properties and coordinates come from the arrays above; x and y precision
		// are 1.
		return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pauseResumeStopReachGameUnderWakeLock() {
		ActivityController<GameAct> c = Start.launch();
		Start.answerMusic(true);
		Start.finishVideo(c.get());
		c.pause();
		// Pausing releases the wake lock, and resuming takes it again.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.resume().stop();
		// No surface was given, so the list holds only the lifecycle calls.
		assertEquals(Arrays.asList("onPause", "onResume", "onStop"), game());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void launchPostsDeviceLogEncryptedUnderGameLog() throws Exception {
		final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
					// Arrays.copyOf pads the seven bytes of "GameLog" with a zero byte to the
					// 8-byte length a DES key needs.
					des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("GameLog".getBytes(), 8), "DES"));
					requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
							+ new String(des.doFinal(ex.getRequestBody().readAllBytes())));
				} catch (Exception e) {
					// A failed decrypt is queued as text, so the assertion message shows the
					// cause.
					requests.add(e.toString());
				}
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// With these proxy settings, the app's plain-HTTP request goes to the local server, and
		// the request URI arrives in absolute form.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			Start.launch();
			// This waits up to ten seconds for the request that the launch sends.
			String request = requests.poll(10, TimeUnit.SECONDS);
			assertTrue(request, request.startsWith("POST http://log.billing.example/charging/log/accessGameLog?random="));
			// The decrypted body is a list of comma-separated fields, checked here by its middle
			// and final fields.
			assertTrue(request, request.contains(",716F47A6E15022338D07FC9B11F52D0543B5534CCEB2CE24F6944F8E3A9B6464A9D02EBD950B525C,0000,"));
			assertTrue(request, request.endsWith(",YOUR_BILLING_CODE_1"));
		} finally {
			// The proxy settings are cleared so that later tests make direct connections.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
