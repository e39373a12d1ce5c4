/*
 * Shows the billing screen for one item index, using the index, billing type and set-flag passed
 * in the launching intent. If GameInterface already reports that index as activated, it shows a
 * short toast and closes. Otherwise it builds a callback and shows the view that
 * GameInterface.getBillingView returns. Through that callback, cancelling and the back key both
 * lead to a confirmation dialog, three error codes show dialogs, success either stores the
 * activation flag or notifies the game's own billing callback, and finishing closes the activity.
 */
package cn.telvebex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Toast;

import cn.telvebex.api.GameInterface;
import cn.telvebex.gamebilling.BillingView;
import cn.telvebex.gamebilling.ResourcesUtil;
import cn.telvebex.gamebilling.Utils;

public class BillingActivity extends Activity{

	public static final String KEY_INDEX = "index";
	public static final String KEY_BILLING_TYPE = "billingType";
	public static final String KEY_SET_FLAG = "setFlag";
	
	private int mIndex = -1;
	private int mBillingType = -1;
	private boolean mSetFlag = false;
	
	/**
	 * With a null intent nothing is read and no content view is set. Missing extras give -1 for
	 * index and type, and true for the set-flag, even though the field itself starts as false.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent != null){
			this.mIndex = intent.getIntExtra(KEY_INDEX, -1);
			this.mBillingType = intent.getIntExtra(KEY_BILLING_TYPE, -1);
			this.mSetFlag = intent.getBooleanExtra(KEY_SET_FLAG, true);
			// The check runs before any view is built, so an index that is already activated never
			// reaches the billing view.
			boolean activate=GameInterface.getActivateFlag(mIndex);
			
      	  if(activate==false){
			// Every callback except onBillingSuccess first calls
			// WebView.disablePlatformNotifications before it acts.
			GameInterface.BillingViewCallBack callBack = new GameInterface.BillingViewCallBack() {
				@Override
				public void onUserOperCancel() {
					WebView.disablePlatformNotifications();
					cancelBilling();
				}
				@Override
				public void onUserOperError(int resultCode) {
					WebView.disablePlatformNotifications();
					// The SMS, network and CMWAP errors show a dialog whose buttons finish the
					// activity. Any other code shows nothing and leaves the billing view open.
					switch (resultCode) {
						case BillingView.ERROR_SMS_SEND_FAILURE:
							Utils.showAlertDialog(BillingActivity.this, "短信激活失败，请检查SIM卡",
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											BillingActivity.this.finish();
										}
									});
							break;
						case BillingView.ERROR_WEB_NETWORK_ERROR:
							Utils.showConfirmDialog(BillingActivity.this, false , "联网激活失败，是否检查网络？",
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											Utils.startActivity(BillingActivity.this, "android.settings.WIRELESS_SETTINGS");
											BillingActivity.this.finish();
										}
									}, new OnClickListener() {
										@Override
										public void onClick(View v) {
											BillingActivity.this.finish();
										}
									});
							break;
						case BillingView.ERROR_WEB_USING_CMWAP_ON_ANDROID_ERROR:
							Utils.showConfirmDialog(BillingActivity.this, false, "Android不支持CMWAP访问激活，是否切换网络？", 
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											Utils.startActivity(BillingActivity.this, "android.settings.WIRELESS_SETTINGS");
											BillingActivity.this.finish();
										}
									}, new OnClickListener() {
										@Override
										public void onClick(View v) {
											BillingActivity.this.finish();
										}
									});
							break;
						default:
							break;
					}
				}
				@Override
				public void onBillingSuccess() {
					// When the set-flag is true, the index is marked activated and a toast is
					// shown, but the game's callback is not called. When it is false, only the
					// game's callback is notified, and only if both the instance and its callback
					// are non-null. Neither branch finishes the activity.
					if (mSetFlag) {
						GameInterface.setActivateFlag(mIndex, true);
						// Uses the "g_activate_success" resource text when it is non-empty, and
						// the built-in text otherwise.
						Toast.makeText(BillingActivity.this, !TextUtils.isEmpty(ResourcesUtil.getString("g_activate_success")) ? ResourcesUtil.getString("g_activate_success") : "激活成功", Toast.LENGTH_LONG).show();
					} else {
						if(GameInterface.getInstance()!=null && GameInterface.getInstance().getGameBillingCallback()!=null){
							GameInterface.getInstance().getGameBillingCallback().onBillingSuccess();
						}
					}
				}
				@Override
				public void onBillingFinish() {
					WebView.disablePlatformNotifications();
					BillingActivity.this.finish();
				}
			};
			setContentView(GameInterface.getBillingView(BillingActivity.this, mBillingType, mIndex, callBack));
      	  	}else{
      	  Toast.makeText(BillingActivity.this,"已经激活成功",Toast.LENGTH_SHORT).show();
      	  this.finish();
      	  }
		}
	}
	
	/**
	 * Asks the user to confirm skipping activation, using the "g_not_activate" resource text or
	 * the built-in fallback. Confirming finishes the activity. The other button has a null
	 * listener, so declining leaves the billing view open.
	 */
	private void cancelBilling(){
		Utils.showConfirmDialog(BillingActivity.this, true , !TextUtils.isEmpty(ResourcesUtil.getString("g_not_activate")) ? ResourcesUtil.getString("g_not_activate") : "不进行激活，游戏无法继续使用，是否确认？", new OnClickListener() {
			public void onClick(View v) {
				BillingActivity.this.finish();
			}
		} ,null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed here, so it can't close the activity directly; it goes through the same
		// confirmation as a user cancel.
		case KeyEvent.KEYCODE_BACK:
			cancelBilling();
			return true;
		default:
        	return super.onKeyDown(keyCode, event);
		}
	}
	
}
