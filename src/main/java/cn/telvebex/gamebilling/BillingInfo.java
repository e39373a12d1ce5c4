package cn.telvebex.gamebilling;

import android.text.TextUtils;

/**
 * One billing point: its SMS name, code and points, and its net billing key.
 */
public class BillingInfo {

	public String smsBillingName;
	public String netBillingKey;
	public String smsBillingKey;
	public int smsBillingPoints;

	public BillingInfo(String smsBillingName, String netBillingKey, String smsBillingKey, int smsBillingPoints) {
		this.smsBillingName = smsBillingName;
		this.netBillingKey = netBillingKey;
		this.smsBillingKey = smsBillingKey;
		this.smsBillingPoints = smsBillingPoints;
	}

	public boolean isSmsBillingValid() {
		return !TextUtils.isEmpty(smsBillingKey);
	}

	public boolean isNetBillingValid() {
		return !TextUtils.isEmpty(netBillingKey);
	}
}
