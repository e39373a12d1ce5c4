package cn.telvebex.gamebilling;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.telvebex.api.GameInterface;

/**
 * Web billing: loads the charging page for a net billing key; the page reports back through the
 * "billing" JavaScript interface.
 */
public class CMWebView extends WebView {

	/**
	 * True on a CMWAP access point, where web billing can't run.
	 */
	public static boolean useProxy = false;

	private Context mCallerContext;

	public static interface BillingActivation {
		void onActivate(String status);

		void onFinish();

		void onCancel();

		void onNetworkError();

		void onUsingCMWAPOnAndroid();
	}

	public CMWebView(Context context) {
		super(context);
		mCallerContext = context;
	}

	/**
	 * The page's reports run on this context's main thread.
	 */
	public void setContext(Context context) {
		mCallerContext = context;
	}

	public void initialize(final BillingActivation activation, String key) {
		if (useProxy) {
			activation.onUsingCMWAPOnAndroid();
			return;
		}
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new JsBridge(activation), "billing");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				activation.onNetworkError();
			}
		});
		loadUrl(GameInterface.G_CHARGING_URL + "?key=" + Uri.encode(key));
	}

	/**
	 * Called by the charging page.
	 */
	public class JsBridge {
		private BillingActivation mActivation;

		JsBridge(BillingActivation activation) {
			mActivation = activation;
		}

		private void post(Runnable r) {
			new Handler(mCallerContext.getMainLooper()).post(r);
		}

		@JavascriptInterface
		public void activate(final String status) {
			post(new Runnable() {
				public void run() {
					mActivation.onActivate(status);
				}
			});
		}

		@JavascriptInterface
		public void finish() {
			post(new Runnable() {
				public void run() {
					mActivation.onFinish();
				}
			});
		}

		@JavascriptInterface
		public void cancel() {
			post(new Runnable() {
				public void run() {
					mActivation.onCancel();
				}
			});
		}
	}
}
