/*
 * Shows the registration terms. On creation it posts to the terms endpoint and puts the returned
 * data.content text into the rule_text view. A reply code other than 1 shows the server's msg, and
 * a transport error shows a connection-failure or generic toast. Every click handled here closes
 * the screen, and the back button is the only view given this listener.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.R;
import com.valvatra.lemon.utils.T;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageButton back;

    private TextView textView;

    private WebView webJoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        initView();
    }


    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        textView = (TextView) findViewById(R.id.rule_text);
        // The request is sent only after textView is found, because the response listener writes
        // into it.
        initData();
    }

    private void initData() {
        RequestQueue queue = MyApplication.queue;
        // No JSON body is passed; the request is only a POST to the terms URL.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/CompanyTermInterface/GetCompanyTerm", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            // The reply must hold a data object with a string content; otherwise
                            // the JSONException is printed and the text view keeps its layout
                            // text.
                            JSONObject data = response.getJSONObject("data");
                            String rule = data.getString("content");
                            textView.setText(rule);
                            break;
                        default:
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
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        // Finishes for any view, since back is the only view registered with this listener.
        finish();
    }


}
