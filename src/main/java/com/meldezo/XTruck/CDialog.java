/*
 * Wraps a borderless Dialog inflated from the mydialog layout. Its close, ok and cancel buttons
 * and its content text are exposed as public fields, so callers attach their own listeners. Each
 * constructor runs initDialog first, so those fields and the window attributes exist before any
 * setter is called. Callers adjust text, margins, position or alpha, then call showDialog and
 * closeDialog.
 */
package com.meldezo.XTruck;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CDialog {

	private Dialog dialog;
	private Activity activity;
	public Button btn_close,btn_ok,btn_cancel;
	public TextView text_content;
	private LinearLayout.LayoutParams params;
	private	Window win;
	private WindowManager.LayoutParams lp;
	
	private static final int R_LAYOUT_MAIN = R.layout.mydialog;

	private static final int R_CLOSE = R.id.close;
	private static final int R_OK = R.id.ok;
	private static final int R_CANCEL = R.id.cancel;
	private static final int R_CONTENT = R.id.content;
	private static final int R_STYLE_NOBORDER = R.style.noborder;
	
	public CDialog(Activity activity){
		this.activity = activity;
		dialog = new Dialog(this.activity,R.style.noborder);
		this.initDialog();
	}

	/**
	 * The text is set only after initDialog, because text_content is null until the layout has
	 * been inflated.
	 */
	public CDialog(Activity activity,String str){
		this.activity = activity;
		dialog = new Dialog(this.activity,R.style.noborder);
		this.initDialog();
		text_content.setText(str);
	}

	/**
	 * Writes into the window attributes object taken from the dialog window in initDialog.
	 */
	public void setPosition(int x,int y){
		lp.x = x; // 新位置X坐标
		lp.y = y; // 新位置Y坐标
	}

	public void setAlpha(float alpha){
		lp.alpha = alpha;
	}

	/**
	 * GONE also removes the button's space from the layout, and disabling it stops clicks as well.
	 */
	public void hideBtnClose(){
		btn_close.setEnabled(false);
		btn_close.setVisibility(View.GONE);
	}

	public void setContent(String str){
		text_content.setText(str);
	}

	public void setContent(int id){
		text_content.setText(id);
	}

	/**
	 * Margins are in pixels, as LayoutParams.setMargins takes them; text sizes are in sp.
	 */
	public void setDefaultStyle(){
		setMargins(btn_close,0,5,20,0);
		setMargins(btn_ok,0,0,20,0);
		setMargins(btn_cancel,20,0,0,0);
		setMargins(text_content,0,5,0,0);
		setTextColor(Color.BLACK);
		setTextSize(24.0f);
		btn_ok.setTextSize(20.0f);
		btn_cancel.setTextSize(20.0f);
	}

	/**
	 * The cast requires the view's parent to be a LinearLayout, or a ClassCastException is thrown.
	 * The margins are changed on the view's existing params object.
	 */
	public void setMargins(View view,int start,int top,int end,int bottom){
		params = (LinearLayout.LayoutParams)view.getLayoutParams();
		params.setMargins(start,top,end,bottom);
	}

	public void setTextSize(float sp){
		text_content.setTextSize(sp);
	}

	public void setTextColor(int color){
		text_content.setTextColor(color);
	}

	/**
	 * The views are looked up through the dialog after setContentView; before that, findViewById
	 * would return null.
	 */
	private void initDialog(){
		LayoutInflater inflaterDl = activity.getLayoutInflater();
		View layout = inflaterDl.inflate(R.layout.mydialog,null);

		dialog.setContentView(layout);
		btn_close   = (Button)dialog.findViewById(R.id.close);
		btn_ok      = (Button)dialog.findViewById(R.id.ok);
		btn_cancel  = (Button)dialog.findViewById(R.id.cancel);
		text_content = (TextView)dialog.findViewById(R.id.content);

		win  = dialog.getWindow();
		lp = win.getAttributes();
	}

	public void showDialog(){
		dialog.show();
	}

	public void closeDialog(){
		dialog.dismiss();
	}

}
