/*
 * Lets the user rate and comment on an order. Order id, shop id and the shop's image path, name
 * and price arrive as intent extras and fill the header views, and the commit button posts the
 * star level and text to the server. Calls run onCreate, then initView, then initData. The fields
 * are serialized into a JSON string and sent under a single "data" key of the POST body. A
 * progress dialog covers the request and either callback dismisses it; any server reply closes the
 * activity, while a Volley error leaves it open.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCommentActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ImageView back;
	private TextView title, name, price;
	private EditText commentcontent;
	private RatingBar ratingBar;
	private ImageView image;
	private Button commit;

	private Intent intent;
	/**
	 * Both ids default to 0 when the launching intent omits the extra, and that 0 is then posted
	 * unchanged.
	 */
	private int orderid, shopid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newcomment);
		initView();
	}

	private void initView() {
		this.context = this;
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.comment_title);
		name = (TextView) findViewById(R.id.comment_name);
		price = (TextView) findViewById(R.id.comment_price);
		commentcontent = (EditText) findViewById(R.id.comment_content);
		ratingBar = (RatingBar) findViewById(R.id.comment_ratingBar);
		image = (ImageView) findViewById(R.id.comment_image);
		commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(this);
		// Must run after every findViewById above, because initData writes straight into title,
		// name, price and image.
		initData();
	}

	private void initData() {
		intent = getIntent();
		orderid = intent.getIntExtra("orderid", 0);
		shopid = intent.getIntExtra("shopid", 0);
		// Only a path is passed; the server origin is prepended when the image is loaded below.
		String imageurl = intent.getStringExtra("shopimag");
		String shopname = intent.getStringExtra("shopname");
		String shopprice = intent.getStringExtra("shopprice");
		ImageLoader.getInstance().displayImage(
				"http://203.0.113.10:128" + imageurl,
				image);
		title.setText(shopname);
		name.setText(shopname);
		// The price string is shown as received, wrapped in currency marks, so "12.5" displays as
		// "¥12.5元".
		price.setText("¥" + shopprice + "元");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit:
			// The cast truncates partial stars: a rating of 3.5 is sent as 3.
			int starlevel = (int) ratingBar.getRating();
			String advice = commentcontent.getText().toString().trim();
			commitComment(starlevel, advice);

			break;

		default:
			break;
		}
	}

	/**
	 * 提交评论
	 */
	private void commitComment(int starlevel, String advice) {
		// Declared final so both anonymous callbacks can dismiss it once the request completes.
		final LoadingProgressDialog dialog = new LoadingProgressDialog(
				context, "正在提交数据...", R.anim.loading_lemon);
		dialog.show();
		// 创建JSON数据
		JSONObject json = new JSONObject();
		try {
			json.put("userid", MyApplication.user.getId());
			json.put("orderid", orderid);
			json.put("shopid", shopid);
			json.put("starlevel", starlevel);
			json.put("content", advice);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 将组合的数据加入到map中
		Map<String, String> params = new HashMap<String, String>();
		// The inner object travels as a string, so the body looks like
		// {"data":"{\"userid\":7,...}"}, and the server must parse the nested string itself.
		params.put("data", json.toString());

		// 将json与map合并
		JSONObject object = new JSONObject(params);

		// 创建请求队列
		RequestQueue queue = MyApplication.queue;

		/** 1、请求路径 */
		String url = "http://203.0.113.10:128/interface/ShopCommentInterface/UserComment";

		/** 3、创建JsonObjectRequest对象，向服务器发送请求 */
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				url, object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int code = response.getInt("code");
							String msg = response.getString("msg");
							switch (code) {
							case 1: // 成功

								T.showShort(context, msg);
								break;

							default:
								T.showShort(context, msg);
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();

						}
						// The dialog is dismissed before finish() so it does not outlive the
						// activity's window.
						if (dialog != null)
							dialog.dismiss();
						// Runs for every code and even after a JSONException, so any reply the
						// server sends ends this screen.
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Volley errors can carry a null message; those fall through to the
						// generic text rather than calling contains on null.
						String volleyerror = error.getMessage();
						if (volleyerror != null)
							if (error.getMessage().contains(
									"Network is unreachable")) {
								T.showLong(context, "网络连接失败");
							} else {
								T.showLong(context, error.getMessage());
							}
						else
							T.showLong(context, "系统错误,请再次刷新");
						// The activity is not finished here, so the user can press commit again.
						if (dialog != null)
							dialog.dismiss();
					}
				});

		/** 4、将请求添加到请求队列中 */
		queue.add(request);
	}

}
