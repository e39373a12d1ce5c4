package cn.telvebex.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.telvebex.api.GameInterface;

/**
 * The final exit page: opens the exit URL in the browser and closes.
 */
public class GameExitFinalActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameInterface.openUrl(this, GameInterface.G_10086_CN_EXIT);
		finish();
	}
}
