/*
 * Sends a gift card number and password with the current user's id through the shared Volley
 * queue, and closes with RESULT_OK when the server answers code 1. Any other code or a request
 * error keeps the screen open with the input kept. The loading dialog is shown only after
 * validation and cancelled on every reply or error.
 */
package com.valvatra.lemon.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.utils.T;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼品卡
 * 作用：提交礼品卡密码
 */
public class GiftcardsDialog extends Activity  implements View.OnClickListener{

	private EditText giftcodeEt, giftpwdEt;
	private Button cancel, commit;
	
	private LoadingProgressDialog dialog;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifcard_dialog);
		
		initData();
	}

	private void initData() {
		context = this;

		giftcodeEt = (EditText) findViewById(R.id.gift_code);
		giftpwdEt = (EditText) findViewById(R.id.gift_pwd);
		
		cancel = (Button) findViewById(R.id.gift_cancel);
		commit = (Button) findViewById(R.id.gift_commit);
		cancel.setOnClickListener(this);
		commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// 取消按钮，直接退出此界面
		case R.id.gift_cancel:
			finish();
			break;
		
		// 添加按钮，判断输入是否为空，为空或者不完整就不向后台传输，
		//          不为空就向后台传输，执行添加礼品卡
		case R.id.gift_commit:
			commitData();
			break;
			
		default:
			break;
		}
	}

	/**
	 * The loading dialog is built on every tap, even when validation then rejects the input.
	 */
	private void commitData() {
		// 加载窗口
		dialog = new LoadingProgressDialog(context, "正在加载...",R.anim.loading_lemon);
		
		String giftcode = giftcodeEt.getText().toString().trim();
		String giftpwd = giftpwdEt.getText().toString().trim();

		// Card number and password must both be non-empty after trim; either one blank stops
		// before any request.
		if (giftcode.equals("") || giftpwd.equals("")) {
			T.showShort(context, "输入不能为空，请完整输入");
			return;
		} else {
			dialog.show();
			JSONObject json = new JSONObject();
			try {
				json.put("userid", MyApplication.user.getId());
				json.put("cardnumber", giftcode);
				json.put("cardpwd", giftpwd);
			} catch (JSONException e) {
				e.printStackTrace();
				if (dialog != null) {
					dialog.cancel();
				}
			}
			// The inner JSON is sent as a string under "data", e.g.
			// {"data":"{\"userid\":...,\"cardnumber\":\"123\",\"cardpwd\":\"456\"}"}.
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", json.toString());
			JSONObject object = new JSONObject(params);

			RequestQueue queue = MyApplication.queue;
			JsonObjectRequest request = new JsonObjectRequest(Method.POST,
					"http://203.0.113.10:128/interface/GiftCardInterface/AddGiftCard", object,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								int code = response.getInt("code");
								String msg = response.getString("msg");
								
								switch (code) {
								case 1: // code = 1 ; 礼品卡添加成功
									T.showShort(context, msg);
									
									// No intent is attached, so the caller learns only that a card
									// was added.
									GiftcardsDialog.this.setResult(RESULT_OK);
									GiftcardsDialog.this.finish();
									break;
								default:
									// On any code other than 1 the activity stays open, so the
									// user can correct the number or password and retry.
									T.showShort(context, msg);
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (dialog != null) {
								dialog.cancel();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							String volleyerror = error.getMessage();
							if (volleyerror != null) {
								// A message containing "Network is unreachable" gets a fixed
								// network text, any other message is shown as is, and a null
								// message gets a generic error text.
								if (error.getMessage().contains("Network is unreachable")) {
									T.showLong(context, "网络连接失败");
								} else {
									T.showLong(context, error.getMessage());
								}
							} else {
								T.showLong(context, "系统错误,请再次刷新");
							}

							if (dialog != null) {
								dialog.cancel();
							}
						}
					});
			// commitData returns here with the loading dialog still showing; the outcome arrives
			// later through one of the two listeners.
			queue.add(request);
		}
	}
}
