/*
 * Shows AlertDialogs with null button listeners, then replaces each button's click listener so the
 * SDK decides when the dialog goes away. The replacement dismisses first and only then calls the
 * caller's View.OnClickListener with the button view. startActivity launches an implicit intent by
 * action alone.
 */
package cn.telvebex.gamebilling;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Dialogs and activity starts for the billing pages. Each dialog button closes the dialog, then
 * runs its listener when there is one.
 */
public class Utils {

	public static void showAlertDialog(Context context, String message, View.OnClickListener onConfirm) {
		// getButton only returns a button after show(), so closeThenRun must follow show().
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("确定", null).setCancelable(false).show();
		closeThenRun(dialog, AlertDialog.BUTTON_POSITIVE, onConfirm);
	}

	/**
	 * @param cancelable whether Back closes the dialog
	 */
	public static void showConfirmDialog(Context context, boolean cancelable, String message,
			View.OnClickListener onConfirm, View.OnClickListener onCancel) {
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("确定", null).setNegativeButton("取消", null).setCancelable(cancelable).show();
		closeThenRun(dialog, AlertDialog.BUTTON_POSITIVE, onConfirm);
		closeThenRun(dialog, AlertDialog.BUTTON_NEGATIVE, onCancel);
	}

	private static void closeThenRun(final AlertDialog dialog, int button, final View.OnClickListener listener) {
		// A listener set on the button itself replaces AlertDialog's own dismiss on click, which
		// is why dismiss is called by hand.
		dialog.getButton(button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) listener.onClick(v);
			}
		});
	}

	public static void startActivity(Context context, String action) {
		try {
			context.startActivity(new Intent(action));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
