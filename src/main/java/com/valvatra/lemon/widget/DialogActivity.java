/*
 * Collects a free-text message and returns it to the caller under the extra "advice" with
 * RESULT_OK. Tapping the close icon finishes with no result set, and nothing is sent to a server.
 */
package com.valvatra.lemon.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvatra.lemon.R;
import com.valvatra.lemon.utils.T;

public class DialogActivity extends Activity implements View.OnClickListener{

	private EditText contentEv;
	private ImageView closeIv;
	private Button commitBtn;
	
	private String advice;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		
		initView();
	}
	
	private void initView() {
		context = this;
		
		contentEv = (EditText) findViewById(R.id.advice_content);
		commitBtn = (Button) findViewById(R.id.advice_commit);
		commitBtn.setOnClickListener(this);
		closeIv = (ImageView) findViewById(R.id.close);
		closeIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close: // 点击关闭
			finish();
			break;

		case R.id.advice_commit: // 点击提交，提交空就提示用户，
			advice = contentEv.getText().toString().trim();
			
			// Trimmed text that is empty reports a message and keeps the screen open; the return
			// skips the break with the same effect.
			if(TextUtils.isEmpty(advice)){
				T.showShort(context, "咨询不能为空");
				return;
			}else{
				
				// The caller reads the text from the returned intent's "advice" extra in its
				// activity-result callback.
				Intent intent = new Intent();
				intent.putExtra("advice",advice);
				setResult(RESULT_OK, intent);
				finish();
			}
			
			break;
		default:
			break;
		
		}
	}
}
