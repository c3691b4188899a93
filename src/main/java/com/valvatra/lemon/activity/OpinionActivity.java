/*
 * Sends user feedback text plus a contact string to the server. commit() first requires a
 * logged-in MyApplication.user; without one it only shows a login prompt and makes no request. The
 * payload is wrapped like the comment screen's, as a JSON string under a "data" key. The activity
 * stays open after every outcome, and only a success code clears the two input fields.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Request;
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

public class OpinionActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ImageButton btnBack;
	private EditText etContent, etCall;
	private Button btnCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion);
		initView();
	}

	private void initView() {
		this.context = this;
		btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.et_content);
		etCall = (EditText) findViewById(R.id.et_call);
		btnCommit = (Button) findViewById(R.id.bt_commit);
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bt_commit:
			commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 响应提交按钮
	 */
	private void commit() {
		// Both inputs are trimmed but not checked, so empty feedback is still posted.
		String content = etContent.getText().toString().trim();
		String way = etCall.getText().toString().trim();
		// 创建JSON数据
		JSONObject json = new JSONObject();
		// This guard also protects the getId() call below from a null user.
		if (MyApplication.user != null) {
			try {
				json.put("userid", MyApplication.user.getId());
				json.put("content", content);
				json.put("phone", way);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 将组合的数据加入到map中
			Map<String, String> params = new HashMap<String, String>();
			// Gives a body of the form {"data":"{\"userid\":...,\"content\":...,\"phone\":...}"}.
			params.put("data", json.toString());

			// 将json与map合并
			JSONObject object = new JSONObject(params);

			// 创建请求队列
			RequestQueue mQueue = MyApplication.queue;

			/** 1、请求路径 */
			String url = "http://203.0.113.10:128/interface/FeedBackInterface/AddFeedBack";

			/** 3、创建JsonObjectRequest对象，向服务器发送请求 */
			JsonObjectRequest request = new JsonObjectRequest(
					Request.Method.POST, url, object,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {

								int code = response.getInt("code");
								String msg = response.getString("msg");
								// With no default branch, a code other than 1, 0 or 999 shows
								// nothing.
								switch (code) {
								case 1: // 成功
									T.showShort(context, msg);
									// Clearing both fields only on code 1 keeps the text for a
									// retry after any failure.
									etContent.setText("");
									etCall.setText("");
									break;
								case 0:
									T.showShort(context, msg);
									break;
								case 999:
									T.showShort(context, msg);
									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();

							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A null message selects the generic retry text and avoids calling
							// contains on null.
							String volleyerror = error.getMessage();
							if (volleyerror != null)
								if (error.getMessage().contains(
										"Network is unreachable")) {
									T.showLong(context, "网络连接失败");
								} else {
									T.showLong(context, error.getMessage());
								}
							else
								T.showLong(context, "系统错误,请重试");
						}
					});

			/** 4、将请求添加到请求队列中 */
			mQueue.add(request);

		} else {
			T.showShort(context, "请先登录");
		}
	}

}
