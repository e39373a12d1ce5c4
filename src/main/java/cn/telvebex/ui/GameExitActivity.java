/*
 * Shows the exit question as soon as the page is created, with texts from the app's ui_quit_
 * string resources. The positive button calls onConfirmExit and finishes. The negative button
 * cancels the dialog, so it shares the cancel listener with Back: onCancelExit, then finish.
 */
package cn.telvebex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cn.telvebex.api.GameInterface;
import cn.telvebex.gamebilling.ResourcesUtil;

/**
 * Asks whether to leave the game. Confirm, cancel or Back reach the exit callback kept by
 * GameInterface.exit; either way this page closes.
 */
public class GameExitActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this).setMessage(ResourcesUtil.getString("ui_quit_conment"))
				.setPositiveButton(ResourcesUtil.getString("ui_quit_ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GameInterface.getInstance().getExitCallback().onConfirmExit();
						finish();
					}
				})
				.setNegativeButton(ResourcesUtil.getString("ui_quit_cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel rather than dismiss, so the OnCancelListener runs and this button
						// and Back take one path.
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						GameInterface.getInstance().getExitCallback().onCancelExit();
						finish();
					}
				}).show();
	}
}
