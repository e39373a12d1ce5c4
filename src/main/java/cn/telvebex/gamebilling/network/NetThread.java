/*
 * Carries one HTTP request on its own thread. Setters fill URL, method, body and headers before
 * start; run opens the connection, applies them, writes any body, waits for the status, and
 * reports through the Handler as the message's what. Any status code, including an error status,
 * counts as MSG_ANSWERED; only an exception gives MSG_FAILED.
 */
package cn.telvebex.gamebilling.network;

import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one HTTP request, then posts MSG_ANSWERED or MSG_FAILED to its Handler if one is set.
 */
public class NetThread extends Thread {

	public static final int MSG_ANSWERED = 4100;
	public static final int MSG_FAILED = 4112;

	private String mUrl;
	private String mMethod = "GET";
	private byte[] mContent;
	/**
	 * A second header of the same name replaces the first.
	 */
	private Map<String, String> mHeaders = new HashMap<String, String>();
	private Handler mHandler;

	public NetThread(String url) {
		mUrl = url;
	}

	public void setRequestMethod(String method) {
		mMethod = method;
	}

	public void setContent(byte[] content) {
		mContent = content;
	}

	public void setRequestHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void run() {
		// Starts as failure, so an exception anywhere before the end leaves it so.
		int result = MSG_FAILED;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setRequestMethod(mMethod);
			for (Map.Entry<String, String> h : mHeaders.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			if (mContent != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(mContent);
				out.close();
			}
			// Reading the status sends the request and waits for the reply; the value itself is
			// ignored.
			conn.getResponseCode();
			conn.disconnect();
			result = MSG_ANSWERED;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a Handler the outcome shows only in the log.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(result);
		}
	}
}
