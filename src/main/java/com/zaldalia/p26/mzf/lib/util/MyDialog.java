/*
 * Static builders for full-screen, translucent, untitled dialogs, each inflated from a fixed
 * layout with the caller's title and message set into it. The two single-button builders show the
 * dialog at once and swallow any exception from show(). The two-button builder returns its dialog
 * without showing it. The progress builder shows the dialog before its content is set, and it is
 * never closed here.
 */
package com.zaldalia.p26.mzf.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalraria.R;

public class MyDialog {
	/**
	 * 带有标题和确定按钮的弹出框
	 * @param activity
	 * @param title
	 * @param message
	 * @param listener
	 */
	public static Dialog showCustomMessageOK(final Activity activity, String title,
			String message, View.OnClickListener listener) {
		
		final Dialog dialog=new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		// requestWindowFeature must run before setContentView; Android throws if a feature is
		// requested after content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_bonus_detail);
		TextView headView = (TextView)dialog.findViewById(R.id.boom);
		headView.setText(title);
		
		TextView textView = (TextView)dialog.findViewById(R.id.text_type);
		textView.setText(message);
		Button btnOK=(Button)dialog.findViewById(R.id.headView1);
		btnOK.setText(R.style.sdw_79351b);
		// The caller's listener is the only click handler, so the dialog stays open unless that
		// listener dismisses it through the returned reference.
		btnOK.setOnClickListener(listener);
		try
		{
			// A failure in show(), for example when the activity's window is gone, is only
			// printed; the dialog is still returned.
			dialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * 带有标题和确定按钮的弹出框
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static void showCustomMessageOK(final Activity activity,
			String title, String message) {
		final Dialog dialog=new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_bonus_detail);
		TextView headView = (TextView)dialog.findViewById(R.id.boom);
		headView.setText(title);
		
		TextView textView = (TextView)dialog.findViewById(R.id.text_type);
		textView.setText(message);
		Button btnOK=(Button)dialog.findViewById(R.id.headView1);
		btnOK.setText(R.style.sdw_79351b);
		// Here the button only dismisses, and nothing is returned, so this button is the only way
		// the code closes the dialog.
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		try
		{
			dialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 带有确定和取消按钮的弹出框
	 * @param context
	 * @param title
	 * @param message
	 * @param listener
	 */
	public static Dialog  showCustomMessageOkAndCancel(final Context context, String title,
			String message, View.OnClickListener listener) {
		final Dialog dialog=new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_bind_merchant_info_step4);
		
		TextView boom = (TextView)dialog.findViewById(R.id.boom);
		boom.setText(title);
		
		TextView textView = (TextView)dialog.findViewById(R.id.text_type);
		textView.setText(message);
		Button cancel = (Button)dialog.findViewById(R.id.LinearLayout2);
		cancel.setText(R.style.sdw_79351b);
		// This button runs the caller's listener and does not itself dismiss; the text_pay button
		// below only dismisses.
		cancel.setOnClickListener(listener);
		
		Button btnOK=(Button)dialog.findViewById(R.id.text_pay);
		btnOK.setText(R.style.text_15_ffffff_sdw);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		// Not shown here: the caller must call show() on the result.
		return dialog;
		
	}
	
	public static Dialog showProgressDialog(Context context, String message) {
		Dialog dialog=new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shown before the layout is set; the message is filled in on an already-visible dialog,
		// which the caller must dismiss.
		dialog.show();
		dialog.setContentView(R.layout.activity_change_merchant_name_info);
		TextView textView= (TextView) dialog.findViewById(R.id.view1);
		textView.setText(message);
		return dialog;
		
	}
	
	
	
}
