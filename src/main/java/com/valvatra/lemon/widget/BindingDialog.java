/*
 * Collects a phone number, an SMS code and a password entered twice, and posts them with the
 * current user's id through the shared Volley queue. On a success code the server's "data" string
 * goes back to the caller as the activity result. Tapping the code label first checks the phone
 * number and posts a code request. Only a success reply to that request starts a one-second Timer,
 * whose ticks post Messages to the main-thread handler; the handler relabels and disables the
 * label until the countdown ends.
 */
package com.valvatra.lemon.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.utils.PhoneTesting;
import com.valvatra.lemon.utils.T;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingDialog extends Activity implements View.OnClickListener {

	private EditText phoneEt, codeEt, pwdEt, spwdEt;
	private TextView codeTv;
	private Button commit, cancle;

	private Context context;
	private LoadingProgressDialog dialog;

	private String phonenumber, pwd, spwd;
	private int type = 3;
	/**
	 * Kept as a field so the TimerTask can cancel its own Timer once the countdown reaches zero.
	 */
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_dialog);

		initData();
	}

	private void initData() {
		context = this;

		phoneEt = (EditText) findViewById(R.id.phone_number);
		codeEt = (EditText) findViewById(R.id.et_code);
		pwdEt = (EditText) findViewById(R.id.password);
		spwdEt = (EditText) findViewById(R.id.spassword);

		codeTv = (TextView) findViewById(R.id.tv_code);
		codeTv.setOnClickListener(this);
		commit = (Button) findViewById(R.id.binding_commit);
		commit.setOnClickListener(this);
		cancle = (Button) findViewById(R.id.binding_cancel);
		cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_code:
			gotcode();
			break;
		case R.id.binding_commit:
			commitData();
			break;
		case R.id.binding_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交绑定认证
	 */
	private void commitData() {
		// The loading dialog is built before validation but shown only once every field passes, so
		// a tap with empty input leaves it unshown.
		dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);

		phonenumber = phoneEt.getText().toString().trim();
		String code = codeEt.getText().toString().trim();
		pwd = pwdEt.getText().toString().trim();
		spwd = spwdEt.getText().toString().trim();

		// Fields are trimmed first, so input of only spaces counts as empty; the two passwords are
		// not compared here.
		if (TextUtils.isEmpty(phonenumber) || TextUtils.isEmpty(code) || TextUtils.isEmpty(pwd)
				|| TextUtils.isEmpty(spwd)) {
			T.showShort(context, "输入不能为空，请完整输入");
			return;
		} else {
			dialog.show();

			JSONObject json = new JSONObject();
			try {
				json.put("userid", MyApplication.user.getId());
				json.put("loginname", phonenumber);
				json.put("pwd", pwd);
				json.put("surepwd", spwd);
				json.put("msmcode", code);
			} catch (JSONException e) {
				e.printStackTrace();
				if (dialog != null) {
					dialog.cancel();
				}
			}
			// The payload is double-encoded: the inner object becomes a string under "data",
			// giving a body like {"data":"{\"userid\":...,\"loginname\":\"...\"}"}.
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", json.toString());
			JSONObject object = new JSONObject(params);

			RequestQueue queue = MyApplication.queue;
			JsonObjectRequest request = new JsonObjectRequest(Method.POST,
					"http://203.0.113.10:128/interface/MemberInterface/perfectUser", object,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								int code = response.getInt("code");
								String msg = response.getString("msg");
								
								switch (code) {
								case 1: // code = 1 ; 绑定成功
									T.showShort(context, msg);
									String data = response.getString("data");
									
									Intent intent = new Intent();
									// On code 1 the caller receives the server's "data" string as
									// the extra "data" together with RESULT_OK; other codes finish
									// without setting a result.
									intent.putExtra("data", data);
									setResult(RESULT_OK, intent);
									finish();
									break;
								default:
									finish();
									// 给用户显示信息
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
			queue.add(request);
		}
	}

	/**
	 * 获取验证码
	 */
	private void gotcode() {
		phonenumber = phoneEt.getText().toString().trim();
		
		// The phone must be non-empty and pass PhoneTesting.isMobileNO before any request is sent;
		// each failure reports its own message and returns.
		if (TextUtils.isEmpty(phonenumber)) {
			T.showShort(context, "请输入手机号码");
			return;
		} else if (!PhoneTesting.isMobileNO(phonenumber)) {
			T.showShort(context, "请输入正确手机号码");
			return;
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("phone", phonenumber);
				json.put("smstype", type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, String> params = new HashMap<>();
			params.put("data", json.toString());
			JSONObject object = new JSONObject(params);
			RequestQueue mQueue = MyApplication.queue;
			JsonObjectRequest request = new JsonObjectRequest(Method.POST,
					"http://203.0.113.10:128/interface/memberinterface/smscode", object,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								int code = response.getInt("code");
								String msg = response.getString("msg");
								
								switch (code) {
								case 1: // 获取验证码成功
									T.showLong(context, msg);
									// Only code 1 starts the countdown; any other code just
									// reports the server's msg and leaves the label enabled.
									startBtTime();
									break;
								default:
									T.showLong(context, msg);
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							String volleyerror = error.getMessage();
							if (volleyerror != null) {
								if (error.getMessage().contains("Network is unreachable")) {
									T.showLong(context, "网络连接失败");
								} else {
									T.showLong(context, error.getMessage());
								}
							} else {
								T.showLong(context, "系统错误");
							}
						}
					});
			mQueue.add(request);
		}
	}

	/**
	 * 验证码按钮的倒计时，每秒更新一次
	 */
	int countdown = 60;
	/**
	 * The Timer task and the handler match on this message code. countdown above holds the seconds
	 * left and is reset to 60 after the last tick, so the next run starts from 60 again.
	 */
	final int TIME = 250;
	private void startBtTime() {
		// A new Timer is made for each successful code request; its task runs at once and then
		// every 1000 ms on the Timer's own thread.
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (countdown > 0) {
					// Views can't be touched from the Timer thread, so each tick posts a Message
					// instead. Starting at 60, ticks show 60 down to 1, and the 61st tick, at 0,
					// sends the reset label and cancels.
					Message msg = new Message();
					msg.obj = countdown + "秒后重试";
					msg.what = TIME;
					handler.sendMessage(msg);
					countdown--;
				} else {
					Message msg = new Message();
					msg.obj = "获取验证码";
					msg.what = TIME;
					handler.sendMessage(msg);
					countdown = 60;
					timer.cancel();
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME:
				String data = (String) msg.obj;
				// Every countdown text disables the label, and only the reset label enables it
				// again, so no new code can be requested mid-countdown.
				if ("获取验证码".equals(data))
					codeTv.setEnabled(true);
				else
					codeTv.setEnabled(false);
				codeTv.setText(data);
				break;
			default:
				break;
			}
		}
	};

}
