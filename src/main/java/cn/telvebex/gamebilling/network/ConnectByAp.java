/*
 * Requests a cellular network with internet capability and blocks the calling thread until
 * onAvailable fires or the timeout passes. The callback is kept in mCallback so disconnect can
 * unregister it, which ends the request. Calling disconnect with no request outstanding does
 * nothing.
 */
package cn.telvebex.gamebilling.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Brings up a mobile data network for the SDK's own requests and releases it again.
 */
public class ConnectByAp {

	private ConnectivityManager mConnMgr;
	private ConnectivityManager.NetworkCallback mCallback;

	public ConnectByAp(Activity act) {
		mConnMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Waits up to timeoutMs for the network; returns whether it came up.
	 */
	public boolean connect(String apName, long timeoutMs) {
		// A count of one means the first onAvailable releases the wait; later calls leave the
		// count at zero.
		final CountDownLatch up = new CountDownLatch(1);
		mCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				up.countDown();
			}
		};
		mConnMgr.requestNetwork(new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), mCallback);
		try {
			// apName only appears in this log line.
			boolean ret = up.await(timeoutMs, TimeUnit.MILLISECONDS);
			Log.v("ConnectByAp", apName + (ret ? " is up" : " did not come up"));
			return ret;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public void disconnect() {
		if (mCallback != null) {
			mConnMgr.unregisterNetworkCallback(mCallback);
			mCallback = null;
		}
	}
}
