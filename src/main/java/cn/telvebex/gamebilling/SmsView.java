package cn.telvebex.gamebilling;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * What SMS billing needs to know of the SIM card.
 */
public class SmsView {

	public static boolean isSimcardAvailable(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Returns null when there is no subscriber id.
	 */
	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
}
