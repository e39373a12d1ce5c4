package cn.telvebex.gamebilling;

import android.app.Activity;
import android.content.Context;

import cn.telvebex.api.GameInterface;

/**
 * Finds the app's own resources by name, so the SDK needs no R class of its own.
 */
public class ResourcesUtil {

	private static Context sContext;

	public static void init(Activity act) {
		sContext = act.getApplicationContext();
	}

	/**
	 * Returns 0 when the app has no resource of that name and type.
	 */
	public static int getId(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	/**
	 * Returns "" when the app has no string of that name.
	 */
	public static String getString(String name) {
		int id = getId(name, GameInterface.ResourceType.STRING);
		return id == 0 ? "" : sContext.getString(id);
	}
}
