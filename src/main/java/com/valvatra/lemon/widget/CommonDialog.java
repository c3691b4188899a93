/*
 * Shows an AlertDialog holding one text field and hands the typed text to the hosting activity
 * through NewDataListener when the user confirms; cancelling just closes the dialog.
 */
package com.valvatra.lemon.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.valvatra.lemon.R;

/**
 * 公用的对话框
 * 作用：修改信息调用，修改用户输入信息，便于通信
 * 方法：onCreateDialog + NewDataListener（通信）;
 */
public class CommonDialog extends DialogFragment {

	private EditText newdata;

	/**
	 * 构造一个AlertDialog做为对话框
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.commondialog, null);

		newdata = (EditText) view.findViewById(R.id.newname);
		builder.setView(view).setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// 此处，为了能与fragment通信，需要所有实现onNewDataComplete()的Activity
				// 调用onNewDataComplete() 实现与这个fragment通信
				NewDataListener listener = (NewDataListener) getActivity();
				// The raw, untrimmed text is passed on, so the listener can receive an empty
				// string.
				listener.onNewDataComplete(newdata.getText().toString());
			}
		}).setNegativeButton("取消", null);
		return builder.create();
	}

	/**
	 * Any activity that shows this fragment must implement this, because the confirm handler casts
	 * getActivity() to it.
	 */
	public interface NewDataListener {
		public void onNewDataComplete(String newname);
	}

}
