/*
 * Loads the join-us content from the server and shows it in a WebView. On creation it sets the
 * layout, wires the back button and sets up the WebView, then sends a request through the shared
 * Volley queue held by MyApplication and shows a loading dialog until a response or error arrives.
 * A code 1 response has its data string parsed by Gson into a Join. dataToView then either renders
 * that Join's HTML directly (type "1") or loads its URL (type "2") with a client that keeps link
 * taps inside the WebView. The back key walks the WebView's history before it closes the activity.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.bean.Join;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * typy = 1 展示HTML
 * typy = 2 展示Url
 */
public class JoinActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private WebView webJoin;
    private Context context;
    /**
     * Holds the address taken from a type "2" Join.
     */
    private String url;
    private WebView view;
    private MyWebViewClient myWebViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there depends on it.
        setContentView(R.layout.activit_join);
        initView();
    }

    private void initView() {
        context = this;

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);

        webJoin = (WebView) findViewById(R.id.wv_join);
        // Script is on by default, and dataToView turns it off again only for type "1" HTML
        // content.
        webJoin.getSettings().setJavaScriptEnabled(true);
        webJoin.getSettings().setBuiltInZoomControls(true);

        // Runs only after webJoin is found, because the response callback ends up writing into it.
        initData();
    }

    private void initData() {
        // Declared final so both anonymous callbacks can cancel the same dialog.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();

        RequestQueue mQueue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.56:128/interface/JoinUsInterface/JoinUs", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "code" or "msg" key throws JSONException and skips the switch, but
                    // the dialog below is still cancelled.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");

                    // Codes 0 and 999 show the server message, code 1 shows the content, and any
                    // other code does nothing visible.
                    switch (code) {
                        case 0: // 失败
                            T.showShort(context, msg);
                            break;
                        case 1: // 成功
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass gives Gson the Join type to build
                            // from the data string.
                            Join join = gson.fromJson(data, new TypeToken<Join>() {
                            }.getType());
                            dataToView(join);
                            break;
                        case 999: // 失败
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
                // getMessage may return null, so it is checked before the substring test.
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    // Matches on the raw message text, so only this exact phrase gets the
                    // friendlier network-failure toast.
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, error.getMessage());
                    }
                } else {
                    T.showLong(context, "系统错误,请重试");
                }

                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        mQueue.add(request);
    }

    /**
     * Any type other than "1" or "2" leaves the WebView empty.
     */
    protected void dataToView(Join join) {
        String typy = join.getType();
        if (typy.equals("1")) {
            String content = join.getContent();
            webJoin.getSettings().setJavaScriptEnabled(false);
            // With a null base URL the page loads as about:blank, so relative links in the content
            // have no server to resolve against.
            webJoin.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        } else if (typy.equals("2")) {
            url = join.getUrl();
            webJoin.loadUrl(url);
            myWebViewClient = new MyWebViewClient();
            webJoin.setWebViewClient(myWebViewClient);
            WebSettings settings = webJoin.getSettings();
            // Wide viewport together with overview mode zooms the page out to fit the screen
            // width.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is loaded here and true is returned, so links open in this WebView and are
            // not passed to an external browser.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onPause() {
        webJoin.reload();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pages through WebView history first, and only when no earlier page is left does the
        // activity's default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webJoin.canGoBack()) {
            webJoin.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so any click closes the screen.
        finish();
    }

}
