/*
 * Dialog with a white message label over the common_loading layout; the message constructor builds
 * it, sets the label and shows it in one call.
 */
package com.valvatra.lemon.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.valvatra.lemon.R;

public class CommonProgressDialog extends Dialog{
	private String message;
	private TextView msg;
	private Context context;
	
	public CommonProgressDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public CommonProgressDialog(Context context, int themeResId) {
		super(context, mTheme);
		this.context = context;
	}
	
	public CommonProgressDialog(final Context context, String message) {
		this(context, R.style.CustomDialog);
		init(context);
		this.setMessage(message);
		show();
	}
	
	private void init(Context context) {
		setContentView(R.layout.common_loading);
		msg = (TextView) findViewById(R.id.loading_msg);
		msg.setTextColor(context.getResources().getColor(R.color.white));
	}
	
	/**
	 * Returns this for chaining. If init has not run, as with the one- and two-argument
	 * constructors, msg is null and the text is dropped.
	 */
	public CommonProgressDialog setMessage(String message) {
		if (msg != null){
			msg.setText(message);
		}
		return this;
	}
	
	private static int mTheme = R.style.CustomDialog;
}
