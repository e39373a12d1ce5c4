/*
 * Drives billing under Robolectric. Tests set SIM state and IMSI on the shadow TelephonyManager,
 * start billing through GameInterface or the renderer, build the BillingActivity from the intent
 * the game activity started, and call the shown WebView's billing bridge the way the page's
 * buttons would. SMS results are made by sending the recorded sent PendingIntent with a result
 * code. Outcomes are read from the got list, the gameapp log, dialogs, toasts and finishing state.
 */
package com.meldezo.XTruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.telvebex.api.GameInterface;
import cn.telvebex.gamebilling.BillingView;
import cn.telvebex.gamebilling.CMWebView;
import cn.telvebex.gamebilling.SmsWebView;
import cn.telvebex.ui.BillingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingTest extends AppTest {

	/**
	 * With this IMSI the SMS page comes first; withoutChinaMobileSimWebBillingComesAtOnce uses a
	 * different one and gets CMWebView at once.
	 */
	private static final String CHINA_MOBILE = "460001234567890";
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> got = new ArrayList<String>();
	private final GameInterface.GameBillingCallback game = new GameInterface.GameBillingCallback() {
		public void onBillingSuccess() {
			got.add("success");
		}
	};

	private static void sim(String imsi) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId(imsi);
	}

	private static BillingActivity billing(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so each runBillingView needs
		// exactly one billing call.
		return Robolectric.buildActivity(BillingActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static View shown(BillingActivity b) {
		// The content view's first child is a container whose first child is the page in front, an
		// SmsWebView or a CMWebView.
		return ((ViewGroup) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static SmsWebView.JsBridge smsPage(View page) {
		return (SmsWebView.JsBridge) shadowOf((WebView) page).getJavascriptInterface("billing");
	}

	private static ShadowSmsManager.TextSmsParams smsSent(int result) throws Exception {
		// The first idle runs the posted confirm so the SMS is recorded; send(result) sets the
		// result code the receiver reads; the second idle delivers that broadcast.
		idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		sms.getSentIntent().send(result);
		idle();
		return sms;
	}

	@Test
	public void buyingAnItemBySmsReachesTheGame() throws Exception {
		sim(CHINA_MOBILE);
		GameAct act = toGame(true);
		// Billing point 1 shows a single-item page, so confirm(0) sends that point's code.
		GameView.mInstance.mGR.runBillingView(1);
		BillingActivity b = billing(act);
		smsPage(shown(b)).confirm(0);
		ShadowSmsManager.TextSmsParams sms = smsSent(Activity.RESULT_OK);
		assertEquals(SmsWebView.SERVICE_NUMBER, sms.getDestinationAddress());
		assertEquals("YOUR_BILLING_CODE_2", sms.getText());
		// The game side writes this line, with the billing index, to the gameapp log.
		assertTrue(game().contains("onBillingSuccess 1"));
		assertTrue(b.isFinishing());
	}

	@Test
	public void failedSmsOffersWebBillingWhereOnlySuccessStatusesPay() throws Exception {
		sim(CHINA_MOBILE);
		GameAct act = Start.launch().get();
		// In this mode SMS comes first, and web billing is offered once an SMS fails and the user
		// agrees.
		GameInterface.runBillingView(1, BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED, game);
		BillingActivity b = billing(act);
		smsPage(shown(b)).confirm(0);
		smsSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("短信发送失败，是否使用联网计费？", dialog(AlertDialog.BUTTON_POSITIVE));
		CMWebView web = (CMWebView) shown(b);
		assertEquals(GameInterface.G_CHARGING_URL + "?key=716F47A6E15022338D07FC9B11F52D0543B5534CCEB2CE248C0B744AC9FBDDCBA9D02EBD950B525C",
				shadowOf(web).getLastLoadedUrl());
		CMWebView.JsBridge page = (CMWebView.JsBridge) shadowOf(web).getJavascriptInterface("billing");
		// As the test shows, status 1000 pays nothing, while 3012 followed by finish pays once and
		// closes the page.
		page.activate("1000");
		idle();
		assertTrue(got.isEmpty());
		page.activate("3012");
		page.finish();
		idle();
		assertEquals(Arrays.asList("success"), got);
		assertTrue(b.isFinishing());
	}

	@Test
	public void withoutChinaMobileSimWebBillingComesAtOnce() {
		sim("310260000000000");
		GameAct act = Start.launch().get();
		GameInterface.runBillingView(0, BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED, game);
		// No SMS page is shown for this IMSI.
		assertTrue(shown(billing(act)) instanceof CMWebView);
	}

	@Test
	public void activationSetsItsFlagOnceThenOnlyToasts() throws Exception {
		sim(CHINA_MOBILE);
		GameAct act = Start.launch().get();
		// The flag is off before the first purchase and on after the successful SMS; a second run
		// then finishes at once and only shows a toast.
		assertFalse(GameInterface.getActivateFlag(2));
		GameInterface.runBillingView(2, BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED);
		BillingActivity b = billing(act);
		smsPage(shown(b)).confirm(0);
		smsSent(Activity.RESULT_OK);
		assertTrue(GameInterface.getActivateFlag(2));
		assertTrue(b.isFinishing());
		GameInterface.runBillingView(2, BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED);
		assertTrue(billing(act).isFinishing());
		assertEquals("已经激活成功", ShadowToast.getTextOfLatestToast());
	}

	private final GameInterface.BillingViewCallBack caller = new GameInterface.BillingViewCallBack() {
		public void onBillingFinish() {
			got.add("finish");
		}

		public void onBillingSuccess() {
			got.add("success");
		}

		public void onUserOperCancel() {
			got.add("cancel");
		}

		public void onUserOperError(int errCode) {
			got.add("error " + errCode);
		}
	};

	@Test
	public void embeddedViewSellsAnyItemAndTellsTheCaller() throws Exception {
		sim(CHINA_MOBILE);
		GameAct act = Start.launch().get();
		// USE_ALL_BILLING_INFOS builds the multi-item page; confirm(2) picks the third item, and
		// the caller hears success before finish.
		BillingView bv = GameInterface.getBillingView(act, BillingView.SMS_BILLING_ONLY, BillingView.USE_ALL_BILLING_INFOS, caller);
		smsPage(bv.getChildAt(0)).confirm(2);
		assertEquals("YOUR_BILLING_CODE_3", smsSent(Activity.RESULT_OK).getText());
		assertEquals(Arrays.asList("success", "finish"), got);
	}

	@Test
	public void invalidRequestsAreRefused() {
		GameAct act = Start.launch().get();
		String[] expected = { "BillingViewCallBack can not be null", "BillingInfo index 3 is invalid",
				"USE_ALL_BILLING_INFOS only support SMS_BILLING_ONLY mode" };
		// Each pair is mode and index; the first is sent with a null callback, the second asks for
		// index 3, the third asks for every item in mode 2.
		int[][] requests = { { 3, 0 }, { 3, 3 }, { 2, BillingView.USE_ALL_BILLING_INFOS } };
		for (int i = 0; i < 3; i++) {
			try {
				GameInterface.getBillingView(act, requests[i][0], requests[i][1], i == 0 ? null : caller);
				fail();
			} catch (RuntimeException e) {
				assertEquals(expected[i], e.getMessage());
			}
		}
	}

	@Test
	public void cancelAndBackAskBeforeLeaving() {
		sim(CHINA_MOBILE);
		GameAct act = Start.launch().get();
		GameInterface.runBillingView(0, BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED, game);
		BillingActivity b = billing(act);
		// Cancel on the page asks first; the negative answer keeps the page, while Back asks again
		// and the positive answer closes it.
		smsPage(shown(b)).cancel();
		idle();
		dialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(b.isFinishing());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("不进行激活，游戏无法继续使用，是否确认？", dialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(b.isFinishing());
	}

	@Test
	public void smsAndNetworkErrorsShowTheirDialogs() {
		GameAct act = Start.launch().get();
		// No sim() call here, so the SIM check fails and SMS-only billing ends with the SIM
		// dialog.
		GameInterface.runBillingView(0, BillingView.SMS_BILLING_ONLY, game);
		BillingActivity b = billing(act);
		assertEquals("短信激活失败，请检查SIM卡", dialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(b.isFinishing());
		GameInterface.runBillingView(0, BillingView.WEB_BILLING_ONLY, game);
		b = billing(act);
		WebView web = (WebView) shown(b);
		// A load error reported through the WebViewClient brings the network dialog; its positive
		// answer opens wireless settings and closes the page.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "");
		assertEquals("联网激活失败，是否检查网络？", dialog(AlertDialog.BUTTON_POSITIVE));
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(b).getNextStartedActivity().getAction());
		assertTrue(b.isFinishing());
	}

	@Test
	public void cmwapAccessPointIsFoundAndRefusesWebBilling() {
		NetworkInfo cmwap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cmwap).setExtraInfo("cmwap");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, cmwap);
		GameAct act = Start.launch().get();
		try {
			assertEquals("cmwap", BillingView.getAvailableNetwork(act));
			GameInterface.runBillingView(0, BillingView.WEB_BILLING_ONLY, game);
			BillingActivity b = billing(act);
			assertEquals("Android不支持CMWAP访问激活，是否切换网络？", dialog(AlertDialog.BUTTON_NEGATIVE));
			assertTrue(b.isFinishing());
		} finally {
			// useProxy is static and outlives the test, so it is reset here for the tests after
			// it.
			CMWebView.useProxy = false;
		}
	}
}
