/*
 * Builds a purchase page as inline HTML and turns its button presses into one SMS. Either init
 * fills mCodes and loads the page. The page's confirm passes an index into mCodes, the bridge
 * moves the work to the main thread, and sendSms registers a one-shot receiver for its own sent
 * broadcast before giving the code to SmsManager. The receiver's result code picks the success or
 * failure callback. init must run before confirm, because the bridge reads mCodes.
 */
package cn.telvebex.gamebilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * A local purchase page. Confirm sends one SMS with the chosen item's code to the billing
 * service; the SMS's sent result reaches onSmsSentSuccess or onSmsSentFailure. Cancel reaches
 * onUserCanceled.
 */
public abstract class SmsWebView extends WebView {

	/**
	 * Every SMS from this page goes to this number; tests compare the sent address against it.
	 */
	public static final String SERVICE_NUMBER = "10658000";
	/**
	 * The receiver's filter and the sent PendingIntent share this action, so the receiver hears
	 * the result of this page's own SMS.
	 */
	private static final String ACTION_SMS_SENT = "cn.telvebex.gamebilling.SMS_SENT";

	private String[] mCodes;
	/**
	 * JavaScript bridge calls arrive off the main thread, so posts through this main-looper
	 * Handler are what run sendSms and the callbacks on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public SmsWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new JsBridge(), "billing");
	}

	public abstract void onSmsSentFailure();

	public abstract void onSmsSentSuccess();

	public abstract void onUserCanceled();

	public void init(String gameTitle, String cpName, String tele, String consumeName, int consumePoints, String consumeCode) {
		// The single-item page has no radio buttons and always confirms index 0, the only slot
		// here.
		mCodes = new String[] { consumeCode };
		showPage(gameTitle, cpName, tele, "<p>" + consumeName + "：" + consumePoints + "点</p>", "0");
	}

	/**
	 * consumePoints and consumeCodes need at least as many entries as consumeNames, since radio
	 * value i indexes both.
	 */
	public void init(String gameTitle, String cpName, String tele, String[] consumeNames, int[] consumePoints, String[] consumeCodes) {
		mCodes = consumeCodes;
		StringBuffer items = new StringBuffer();
		for (int i = 0; i < consumeNames.length; i++) {
			// The first radio starts checked, so the querySelector in the confirm expression
			// always finds one; three names give values 0, 1 and 2, and choosing the third calls
			// confirm(2).
			items.append("<p><label><input type='radio' name='item' value='" + i + "'" + (i == 0 ? " checked" : "") + ">"
					+ consumeNames[i] + "：" + consumePoints[i] + "点</label></p>");
		}
		// This is JavaScript text that the page evaluates at click time, not a value computed
		// here.
		showPage(gameTitle, cpName, tele, items.toString(), "parseInt(document.querySelector('input[name=item]:checked').value)");
	}

	private void showPage(String gameTitle, String cpName, String tele, String items, String chosen) {
		String html = "<html><head><meta charset='utf-8'></head><body><h3>" + gameTitle + "</h3><p>" + cpName
				+ "　客服电话：" + tele + "</p>" + items
				+ "<button onclick=\"billing.confirm(" + chosen + ")\">确认</button>"
				+ "<button onclick=\"billing.cancel()\">取消</button></body></html>";
		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private void sendSms(String code) {
		Context ctx = getContext();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering first makes each receiver handle exactly one broadcast.
				context.unregisterReceiver(this);
				if (getResultCode() == Activity.RESULT_OK) {
					onSmsSentSuccess();
				} else {
					onSmsSentFailure();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_SMS_SENT);
		// From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED keeps it
		// to broadcasts from inside this app, which setPackage on the intent below matches.
		if (Build.VERSION.SDK_INT >= 33) {
			ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(receiver, filter);
		}
		PendingIntent sent = PendingIntent.getBroadcast(ctx, 0,
				new Intent(ACTION_SMS_SENT).setPackage(ctx.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		SmsManager.getDefault().sendTextMessage(SERVICE_NUMBER, null, code, sent, null);
	}

	/**
	 * Called by the page's buttons; the work goes on on the main thread.
	 */
	public class JsBridge {
		@JavascriptInterface
		public void confirm(final int index) {
			mHandler.post(new Runnable() {
				public void run() {
					// index is the radio value from the page, so it lies within the mCodes of the
					// latest init.
					sendSms(mCodes[index]);
				}
			});
		}

		@JavascriptInterface
		public void cancel() {
			mHandler.post(new Runnable() {
				public void run() {
					onUserCanceled();
				}
			});
		}
	}
}
