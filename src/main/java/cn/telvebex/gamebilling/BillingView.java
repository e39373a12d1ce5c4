/*
 * Shows a payment screen inside a vertical LinearLayout and reports each outcome to a
 * GameInterface.BillingViewCallBack. The screen charges either by SMS or through a web page. The
 * static initializeApp must run first. It stores the shared billing points, game title, CP name
 * and hotline in static fields, builds a comma-separated device description, chooses the CMWebView
 * proxy setting and posts that description, encrypted with DesUtils, on a NetThread. Each instance
 * then calls init, which checks the mode and index and, for a known mode, can show an SmsWebView
 * or a CMWebView whose BillingActivation forwards results to the callback. In the fallback mode, a
 * failed SMS can lead to the web screen.
 */
package cn.telvebex.gamebilling;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.telvebex.api.GameInterface;
import cn.telvebex.gamebilling.network.ConnectByAp;
import cn.telvebex.gamebilling.network.NetThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BillingView extends LinearLayout {

	
	/**
	 * 只使用短信计费
	 */
	public static final int SMS_BILLING_ONLY = 1;
	
	/**
	 * 只使用联网计费
	 */
	public static final int WEB_BILLING_ONLY = 2;
	
	/**
	 * 使用短信计费，短信计费失败后使用联网计费
	 */
	public static final int WEB_BILLING_ON_SMS_BILLING_FAILED = 3;
	
	/**
	 * 使用全部计费点，仅对SMS_BILLING_ONLY生效
	 */
	public static final int USE_ALL_BILLING_INFOS = -2;
	
	/**
	 * 短信计费提示短信发送失败错误码
	 */
	public static final int ERROR_SMS_SEND_FAILURE = 6;
	
	/**
	 * 联网计费出现网络错误
	 */
	public static final int ERROR_WEB_NETWORK_ERROR = 7;
	
	/**
	 * 联网计费因为Android终端不支持使用CMWAP网络联接<br>
	 * @Deprecated 已废弃
	 */
	@Deprecated
	public static final int ERROR_WEB_USING_CMWAP_ON_ANDROID_ERROR = 8;
	
	/**
	 * Only init uses this value, and only to log it; it plays no part in billing.
	 */
	private static final String VERSION = "1.0.4";
	
	/**
	 * onActivate treats these three web status codes as a successful charge; any other status it
	 * receives triggers no callback.
	 */
	private static final String Status_3012 = "3012";
	private static final String Status_PC0000X = "PC0000X";
	private static final String Status_PC0000Y = "PC0000Y";
	
	/**
	 * Static state that initializeApp sets and every BillingView in the process shares; init
	 * refuses to run while IsInitialized is false, and a later initializeApp call replaces the
	 * values for all views.
	 */
	private static boolean IsInitialized = false;
	private static BillingInfo[] billingInfos = null;
	private static String GameTitle = null;
	private static String CpName = null;
	private static String Tele = null;
	
	/**
	 * initBillingActivation builds this just before showWebUI hands it to the CMWebView; it stays
	 * null while only the SMS screen is used.
	 */
	private CMWebView.BillingActivation mBillingActivation = null;
	
	/**
	 * Net billing key of the chosen billing point, later passed to CMWebView.initialize; it stays
	 * null when SMS_BILLING_ONLY uses all billing points.
	 */
	private String mKey = null;
	/**
	 * Every result path calls this callback, which is why init rejects null before any screen is
	 * built.
	 */
	private GameInterface.BillingViewCallBack mCallback = null;
	
	/**
	 * showWebUI replaces this with a new instance each time it runs.
	 */
	CMWebView mWebView = null;
	
	public BillingView(Context context) {
		super(context);
	}

	public BillingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Passes the new context on to the web view if showWebUI has already created one.
	 */
	public void setContext(Context context) {
		this.mContext = context;
		if (mWebView != null) {
			mWebView.setContext(context);
		}
	}
	
	/**
	 * 初始化App
	 * @param act 游戏执行的Activity
	 * @param gameTitle 游戏名
	 * @param cpName CP名称
	 * @param tele  CP的客户热线
	 * @param gameId 游戏ID，为空时使用0000
	 * @param infos 计费点短信与联网信息，不能为NULL或空
	 */
	@SuppressWarnings("deprecation")
	public static void initializeApp(final Activity act, String gameTitle, String cpName, String tele, String gameId, BillingInfo[] infos) {
		
		// The array is stored before it is checked, so a null or empty array still replaces the
		// old value before the exception is thrown.
		BillingView.billingInfos = infos;
		if (BillingView.billingInfos == null || BillingView.billingInfos.length == 0) {
			throw new RuntimeException("BillingInfo is invalid.");
		}
		BillingView.GameTitle = gameTitle;
		BillingView.CpName = cpName;
		BillingView.Tele = tele;
		IsInitialized = true;

		// When the display is landscape, width and height are swapped so the smaller side always
		// comes first, e.g. 800x480 is reported as 480_800.
		Display display = act.getWindowManager().getDefaultDisplay();
		int width=display.getWidth();  
		int height=display.getHeight();  
		if(width > height){
			width=display.getHeight();
			height=display.getWidth();
		}
		
		TelephonyManager telManager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		// linkTp stays empty when no network is connected; otherwise the first connected network
		// decides: WIFI for a Wi-Fi connection, GPRS for any other type.
		String linkTp = "";
		ConnectivityManager connMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] totalNetInfo = connMgr.getAllNetworkInfo();
		if (totalNetInfo != null) {
			for (int i = 0; i < totalNetInfo.length; i++) {
				if (totalNetInfo[i].getState() == NetworkInfo.State.CONNECTED) {
					int type = totalNetInfo[i].getType();
					if(type == ConnectivityManager.TYPE_WIFI){
						linkTp = "WIFI";
					}else{
						linkTp = "GPRS";
					}
					break;
				}
			}
		}
		
		if (TextUtils.isEmpty(gameId)) gameId = "0000";
		
		String info;
		// Field order: device ID, subscriber ID, a fixed 0, manufacturer, model, OS release,
		// width_height, link type, Base64 of the WebView user agent, then the first billing
		// point's net key, the game ID, the title and the first SMS key; only billingInfos[0] is
		// reported.
		try{
			info = telManager.getDeviceId()+","+telManager.getSubscriberId()+",0"+","+Build.MANUFACTURER+","+Build.MODEL+","+Build.VERSION.RELEASE+","+width+"_"+height+","
					+linkTp+","+Base64.encodeToString(new WebView(act).getSettings().getUserAgentString().getBytes(), 0)+","+billingInfos[0].netBillingKey+","+gameId+","+gameTitle
					+","+billingInfos[0].smsBillingKey;
		}catch(Exception e){
			e.printStackTrace();
			//WebView有可能初始化失败，无法getUserAgentString
			//所以这个串需要在CATCH块内不带UA单独拼接
			info = telManager.getDeviceId()+","+telManager.getSubscriberId()+",0"+","+Build.MANUFACTURER+","+Build.MODEL+","+Build.VERSION.RELEASE+","+width+"_"+height+","
					+linkTp+","+","+billingInfos[0].netBillingKey+","+gameId+","+gameTitle
					+","+billingInfos[0].smsBillingKey;
			
		}
		Log.i("BillingView", "info="+info);
		// Copied into a final local so the anonymous thread below can read it.
		final String userInfo = info;
		
		//判断OMS专用
		File omsFile = new File("/opl/etc/properties.xml");
		// If either properties file exists, this branch runs, and it may open a dedicated
		// connection before posting.
		boolean isOmsPhone = omsFile.exists();
		File fuckOmsFile = new File("/opl/etc/product_properties.xml");
		boolean isFuckOmsPhone = fuckOmsFile.exists();
		if (isOmsPhone || isFuckOmsPhone) {
			// The handler and the thread share connectionHelper: the thread may connect it, and
			// the handler disconnects it once NetThread reports failure or an answer.
			final ConnectByAp connectionHelper = new ConnectByAp(act);
			
			// The no-argument Handler binds to the calling thread's Looper, so on this branch
			// initializeApp must be called from a thread that has one, such as the UI thread.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case NetThread.MSG_FAILED:
					case NetThread.MSG_ANSWERED:
						try {
							if (connectionHelper != null) {
								connectionHelper.disconnect();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			};
			
			new Thread(){
				public void run() {
					// If no connected network has the extra info "internet", the thread tries to
					// bring one up, waiting up to 8000 ms; the proxy is switched off whether or
					// not connect succeeds.
					if(!isNetworkAvailable(act,"internet")){
						boolean ret = connectionHelper.connect("internet", 8000L);
						if (!ret) {
							Log.v("CMGameBilling", "OMS cmnet is not available");
						}
						CMWebView.useProxy = false;
					}
					try {
						// A six-digit random value from getRandomNum is added to the request query
						// on each call.
						NetThread SMSBillingCMDataSender = new NetThread("http://log.billing.example/charging/log/accessGameLog?random="+getRandomNum(6));
						SMSBillingCMDataSender.setRequestMethod("POST");
						SMSBillingCMDataSender.setContent(new DesUtils("GameLog").encrypt(userInfo.getBytes()));
						SMSBillingCMDataSender.setRequestHeader("content-type", "text/html");
						// Only this branch sets a handler, so only here is the connection released
						// once the request ends.
						SMSBillingCMDataSender.setHandler(handler);
						SMSBillingCMDataSender.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			try {
				//非OMS设备，根据接入点决定是否使用代理
				String apName=getAvailableNetwork(act);
				if(apName!=null) {
					if(android.text.TextUtils.equals(apName, "cmwap")){
						CMWebView.useProxy = true;
					}else{
						CMWebView.useProxy = false;
					}
				
				}
		
				// This request has no handler, so nothing observes its result.
				NetThread fuckOMSDataSender = new NetThread("http://log.billing.example/charging/log/accessGameLog?random="+getRandomNum(6));
				fuckOMSDataSender.setRequestMethod("POST");
				fuckOMSDataSender.setContent(new DesUtils("GameLog").encrypt(userInfo.getBytes()));
				fuckOMSDataSender.setRequestHeader("content-type", "text/html");
				fuckOMSDataSender.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取可用的apName
	 * 
	 * @return String
	 */
	public static String getAvailableNetwork(Context context) {
		// Returns the access point name parsed from the first connected network, or null when none
		// is connected or no connectivity manager is available.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			Log.w("CMGameBilling", "couldn't get connectivity manager");
		} else {
			NetworkInfo[] totalNetInfo = connMgr.getAllNetworkInfo();
			if (totalNetInfo != null) {
				for (int i = 0; i < totalNetInfo.length; i++) {
					if (totalNetInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.v("CMGameBilling", "network is available");
						return getAPType(totalNetInfo[i]);
					}
				}
			}
		}
		Log.v("CMGameBilling", "network is not available");
		return null;
		
	}
	
	/**
	 * 截取接入点
	 * 
	 * @param info
	 * @return String
	 */
	public static String getAPType(NetworkInfo info) {
		if (info == null || "".equals(info)) {
			return null;
		}
		String netinfoString = info.toString();
		// The name is read from the NetworkInfo text, e.g. for text containing "extra: cmwap, ..."
		// the start is moved 7 characters past "extra" to skip "extra: ", and the substring up to
		// the next comma, trimmed, gives "cmwap".
		int extraIndex = netinfoString.toLowerCase().indexOf("extra");
		if (extraIndex ==-1) {
			return null;
		}
		int typeNameIndex = netinfoString.indexOf(",", extraIndex) ;
		int typeIndex = extraIndex + 7;
		return netinfoString.substring(typeIndex, typeNameIndex).trim();
	}
	 
	/**
	 * 判断apName网络是否可用
	 * 
	 * @param context
	 * @param apName
	 * @return boolean
	 */
	private static boolean isNetworkAvailable(Context context, String apName) {
		
		// Returns true at the first connected network whose extra info exactly matches apName; the
		// comparison is case-sensitive, and false means no connected network matched.
		boolean ret = false;
		
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			Log.w("CMGameBilling", "couldn't get connectivity manager");
		} else {
			NetworkInfo[] totalNetInfo = connMgr.getAllNetworkInfo();
			if (totalNetInfo != null) {
				for (int i = 0; i < totalNetInfo.length; i++) {
					if (totalNetInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.v("CMGameBilling", "network "+totalNetInfo[i].getExtraInfo()+" is available");
						if (android.text.TextUtils.equals(apName, totalNetInfo[i].getExtraInfo())) {
							Log.v("CMGameBilling", "current network "+apName+" is available");
							ret = true;
							break;
						}
					}
				}
			}
		}
		if (!ret) {
			Log.v("CMGameBilling", "network "+apName+" is not available");
		}
		return ret;
	}
	
	//获取随机数
	private static String getRandomNum(int length){
		// Builds length decimal digits, each 0 to 9, keeping leading zeros, e.g. length 6 can
		// yield "042917".
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		int j;
		for(int i=0;i<length;i++){
			j = random.nextInt(10);
			sb.append(String.valueOf(j));
		}
		return sb.toString();
	}
	
	/**
	 * 初始化
	 * @param billingMode 计费模式
     * <p>BillingView.SMS_BILLING_ONLY - 只使用短信计费
	 * <p>BillingView.WEB_BILLING_ONLY - 只使用联网计费
     * <p>BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED - 使用短信计费，短信计费失败后使用联网计费
	 * @param index the index of BillingInfo
	 * @param callback 计费回调函数
	 */
	public void init(int billingMode, int index, GameInterface.BillingViewCallBack callback) {
		
		// Without initializeApp, billingInfos would still be null, so this check stops init before
		// the array is used.
		if (!IsInitialized) {
			throw new RuntimeException("Please invoke the InitializeApp() static method");
		}
		// Valid values are 0 to length-1 plus USE_ALL_BILLING_INFOS (-2); with 3 billing points,
		// -1 and 3 throw here, while -2 passes and is rejected later in the web modes.
		if ((index < 0 && index != BillingView.USE_ALL_BILLING_INFOS) || index >= BillingView.billingInfos.length) {
			throw new RuntimeException("BillingInfo index " + index + " is invalid");
		}
		
		// The callback is stored before the null check, so a null argument overwrites any earlier
		// callback before the exception.
		this.mCallback = callback;
		if (this.mCallback == null) {
			throw new RuntimeException("BillingViewCallBack can not be null");
		}
		
		Log.i("BillingView", "Billing Version=" + VERSION);
		
		// The view fills its parent vertically, so the SMS or web child added later takes the
		// whole area.
		setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(layoutParams);
		
		BillingInfo bi = null;
		switch(billingMode) {
		case SMS_BILLING_ONLY:
			// With all billing points, mKey is not set because the SMS screen gets the names,
			// points and keys of every BillingInfo.
			if (index == BillingView.USE_ALL_BILLING_INFOS) {
				showSmsUI(false, GameTitle, CpName, Tele);
			} else {
				bi = billingInfos[index];
				if (!bi.isSmsBillingValid()) throw new RuntimeException("The SMS billing info is invalid");
				mKey = bi.netBillingKey;
				showSmsUI(false, GameTitle, CpName, Tele, bi.smsBillingName, bi.smsBillingPoints, bi.smsBillingKey);
			}
			break;
		case WEB_BILLING_ONLY:
			if (index == BillingView.USE_ALL_BILLING_INFOS) {
				throw new RuntimeException("USE_ALL_BILLING_INFOS only support SMS_BILLING_ONLY mode");
			}
			bi = billingInfos[index];
			if (!bi.isNetBillingValid()) throw new RuntimeException("The Net billing info is invalid");
			mKey = bi.netBillingKey;
			// initBillingActivation must run first, because showWebUI passes mBillingActivation to
			// CMWebView.initialize.
			initBillingActivation();
			showWebUI();
			break;
		case WEB_BILLING_ON_SMS_BILLING_FAILED:
			if (index == BillingView.USE_ALL_BILLING_INFOS) {
				throw new RuntimeException("USE_ALL_BILLING_INFOS only support SMS_BILLING_ONLY mode");
			}
			bi = billingInfos[index];
			// Both halves are checked up front because the web screen may be needed after the SMS
			// attempt.
			if (!bi.isNetBillingValid()) throw new RuntimeException("The Net billing info is invalid");
			if (!bi.isSmsBillingValid()) throw new RuntimeException("The SMS billing info is invalid");
			mKey = bi.netBillingKey;
			showSmsUI(true, GameTitle, CpName, Tele, bi.smsBillingName, bi.smsBillingPoints, bi.smsBillingKey);
			break;
		// An unknown mode shows no screen and raises no error.
		default:
			break;
		}
	}
	
	/**
	 * 初始化CMWebView的计费回调函数
	 */
	private void initBillingActivation() {
		// Each method forwards to mCallback. onActivate rebuilds the success list on every call
		// and reports success only for the three status codes, e.g. "3012" calls onBillingSuccess
		// while any other status is ignored.
		this.mBillingActivation = new CMWebView.BillingActivation() {
			public void onActivate(String status) {
				List<String> successStatus = new ArrayList<String>(3);
				successStatus.add(BillingView.Status_3012);
				successStatus.add(BillingView.Status_PC0000X);
				successStatus.add(BillingView.Status_PC0000Y);
				if (successStatus.contains(status)) {
					mCallback.onBillingSuccess();
				}
			}
			public void onFinish() {
				mCallback.onBillingFinish();
			}
			public void onCancel() {
				mCallback.onUserOperCancel();
			}
			public void onNetworkError() {
				mCallback.onUserOperError(BillingView.ERROR_WEB_NETWORK_ERROR);
			}
			public void onUsingCMWAPOnAndroid() {
				mCallback.onUserOperError(BillingView.ERROR_WEB_USING_CMWAP_ON_ANDROID_ERROR);
			}
		};
	}
	
	/**
	 * 显示短信页面
	 * @param useWebOnFail
	 * @param gameTitle
	 * @param cpName
	 * @param tele
	 * @param consumeName
	 * @param consumePoints
	 * @param consumeCode
	 */
	private void showSmsUI(final boolean useWebOnFail, String gameTitle, String cpName, String tele,
			String consumeName, int consumePoints, String consumeCode) {
		
		// SMS is used only when a SIM is reported available and the IMSI contains one of the three
		// listed digit strings anywhere in it; an empty or null IMSI counts as unavailable.
		boolean isSimcardAvailable = SmsView.isSimcardAvailable(getContext());
		String imsi = SmsView.getIMSI(getContext());
		Log.i("BillingView", "Billing IMSI=" + imsi);
		//只有中国移动的IMSI才使用短信计费
		if (TextUtils.isEmpty(imsi) ||
				(imsi.indexOf("46000") <= -1 
				&& imsi.indexOf("46002") <= -1 
				&& imsi.indexOf("46007") <= -1)
				) {
			Log.i("BillingView", "Billing IMSI is not ChinaMobile");
			isSimcardAvailable = false;
		}
		// Without a usable SIM, the fallback mode goes straight to the web screen; otherwise the
		// callback gets ERROR_SMS_SEND_FAILURE and no child view is added.
		if (!isSimcardAvailable) {
			if (useWebOnFail) {
				initBillingActivation();
				showWebUI();
			} else {
				mCallback.onUserOperError(ERROR_SMS_SEND_FAILURE);
			}
			return;
		}
		
		SmsWebView smsView = new SmsWebView(getContext()) {
			public void onSmsSentFailure() {
				if (useWebOnFail) {
					// Confirming switches to the web screen; declining reports
					// ERROR_SMS_SEND_FAILURE and then a cancel, in that order.
					Utils.showConfirmDialog(getContext(), false, "短信发送失败，是否使用联网计费？", new OnClickListener() {
						public void onClick(View arg0) {
							initBillingActivation();
							showWebUI();
						}
					}, new OnClickListener(){
						public void onClick(View arg0) {
							mCallback.onUserOperError(ERROR_SMS_SEND_FAILURE);
							mCallback.onUserOperCancel();
						}
					});
				} else {
					mCallback.onUserOperError(ERROR_SMS_SEND_FAILURE);
				}
			}
			public void onSmsSentSuccess() {
				// Success is reported before finish, so the caller sees both for one sent SMS.
				mCallback.onBillingSuccess();
				mCallback.onBillingFinish();
			}
			public void onUserCanceled() {
				mCallback.onUserOperCancel();
			}
		};
		smsView.init(gameTitle, cpName, tele, consumeName, consumePoints, consumeCode);
		// Any earlier child is removed so that only one billing screen is shown.
		removeAllViews();
		addView(smsView);
	}
	
	/**
	 * Variant for USE_ALL_BILLING_INFOS, with the same SIM and IMSI check, but failures always end
	 * in ERROR_SMS_SEND_FAILURE and never lead to the web screen.
	 */
	private void showSmsUI(final boolean useWebOnFail, String gameTitle, String cpName, String tele) {
		
		boolean isSimcardAvailable = SmsView.isSimcardAvailable(getContext());
		String imsi = SmsView.getIMSI(getContext());
		Log.i("BillingView", "Billing IMSI=" + imsi);
		//只有中国移动的IMSI才使用短信计费
		if (TextUtils.isEmpty(imsi) ||
				(imsi.indexOf("46000") <= -1 
				&& imsi.indexOf("46002") <= -1 
				&& imsi.indexOf("46007") <= -1)
				) {
			Log.i("BillingView", "Billing IMSI is not ChinaMobile");
			isSimcardAvailable = false;
		}
		if (!isSimcardAvailable) {
			mCallback.onUserOperError(ERROR_SMS_SEND_FAILURE);
			return;
		}
		
		SmsWebView smsView = new SmsWebView(getContext()) {
			public void onSmsSentFailure() {
				mCallback.onUserOperError(ERROR_SMS_SEND_FAILURE);
			}
			public void onSmsSentSuccess() {
				mCallback.onBillingSuccess();
				mCallback.onBillingFinish();
			}
			public void onUserCanceled() {
				mCallback.onUserOperCancel();
			}
		};
		// The three parallel arrays share their indexes with billingInfos, so entry i of each
		// describes billing point i.
		String[] consumeNames = new String[BillingView.billingInfos.length];
		String[] consumeCodes = new String[BillingView.billingInfos.length];
		int[] consumePoints = new int[BillingView.billingInfos.length];
		int i = 0;
		for (BillingInfo info : BillingView.billingInfos) {
			consumeNames[i] = info.smsBillingName;
			consumeCodes[i] = info.smsBillingKey;
			consumePoints[i] = info.smsBillingPoints;
			i++;
		}
		smsView.init(gameTitle, cpName, tele, consumeNames, consumePoints, consumeCodes);
		removeAllViews();
		addView(smsView);
	}
	
	/**
	 * 显示网页计费界面
	 */
	private void showWebUI() {
		
		// A new CMWebView is built on every call, using the current mBillingActivation and mKey.
		mWebView = new CMWebView(getContext());
		mWebView.initialize(mBillingActivation, mKey);
		removeAllViews();
		addView(mWebView);
		// The new web view gets focus so it receives key events before other views.
		mWebView.requestFocus();
	}
}
