/*
 * Shows the company's about-us details. initView binds the views and calls initData, which shows a
 * loading dialog and posts a request through the shared MyApplication.queue. On a response with
 * code 1, the fields of the "data" object go into the text views and a QR image; any other code
 * passes the server's msg to T.showShort. Both the success and error listeners close the dialog,
 * and every click registered here finishes the screen.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们
 */

public class AboutusActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageView back; // 返回
    private ImageView codeiv;
    private TextView nameTv;
    private TextView contentTv;
    private TextView addressTv;
    private TextView phoneTv;
    /**
     * Kept as a field so both asynchronous listeners can close the dialog that initData creates.
     */
    private LoadingProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        initView();
    }

    private void initView() {
        context = this;
        back = (ImageView) findViewById(R.id.back);
        // Only the back view is registered, so onClick needs no id check.
        back.setOnClickListener(this);
        codeiv = (ImageView) findViewById(R.id.code);
        nameTv = (TextView) findViewById(R.id.company_name);
        contentTv = (TextView) findViewById(R.id.company_info);
        addressTv = (TextView) findViewById(R.id.company_address);
        phoneTv = (TextView) findViewById(R.id.company_phone);
        // 初始化数据
        initData();
    }

    /**
     * 请求网络数据-关于我们
     */
    private void initData() {
        // Shown before the request is queued so it covers the whole round trip; the success
        // listener dismisses it and the error listener cancels it.
        dialog = new LoadingProgressDialog(context, "正在加载...",
                R.anim.loading_lemon);
        dialog.show();
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.10:128/interface/AboutUsInterface/GetAboutUs", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Only code 1 fills the views. If a key is missing, getString throws and the
                    // remaining setters are skipped; for example, without "caddress" the name and
                    // summary are already set but the address and phone are not.
                    switch (code) {
                        case 1:
                            // The image path in "androidcodeurl" is relative, so it is joined onto
                            // the server root before ImageLoader loads it into codeiv.
                            JSONObject jsonData = jsonObject
                                    .getJSONObject("data");
                            // 关于我们的二维码
                            ImageLoader.getInstance().displayImage("http://203.0.113.10:128" + jsonData.getString("androidcodeurl"), codeiv);
                            nameTv.setText(jsonData.getString("cname"));
                            contentTv.setText(jsonData.getString("summary"));
                            addressTv.setText(jsonData.getString("caddress"));
                            phoneTv.setText(jsonData.getString("phone"));
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the dialog also closes when parsing fails.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A null message gets a generic retry text, a message containing "Network is
                // unreachable" gets a connection-failure text, and anything else is shown raw.
                String volleyerror = volleyError.getMessage();
                if (volleyerror != null) {
                    if (volleyError.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, volleyError.getMessage());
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

    @Override
    public void onClick(View v) {
        finish();
    }
}
