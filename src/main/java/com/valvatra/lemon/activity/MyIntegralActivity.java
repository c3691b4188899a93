/*
 * Shows the signed-in user's integral records in a pull-to-refresh list, loaded one page at a time
 * from a remote endpoint. initView binds each Integral to a row with score, remark and time,
 * registers both pull gestures and starts the first load. initData builds the request from the
 * shared pageindex: pull-down resets it to 1 and pull-up increments it before the call. Each
 * request shows its own loading dialog, which the success and error listeners cancel.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Integral;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyIntegralActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private Context context;
    private CommonAdapter<Integral> commonAdapter;
    private List<Integral> integrals = new ArrayList<>();
    /**
     * Page size sent with every request.
     */
    private int pagesize = 10;
    /**
     * The page number starts at 1 and grows by one on each pull-up.
     */
    private int pageindex = 1;
    private PullToRefreshListView integrallist;
    private LinearLayout labelContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral);
        initView();
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        labelContent = (LinearLayout) findViewById(R.id.integral_content);
        integrallist = (PullToRefreshListView) findViewById(R.id.mpull_to_regresh_listview);
        commonAdapter = new CommonAdapter<Integral>(context,integrals,R.layout.integrals_item) {
            @Override
            public void convert(ViewHolder holder, Integral integral) {
                // Each row shows three fields of the record: score, remark and time.
                holder.setText(R.id.tv_score,integral.getScore());
                holder.setText(R.id.tv_message,integral.getRemark());
                holder.setText(R.id.tv_time,integral.getTime());
            }
        };
        integrallist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears the adapter and resets to page 1 so a pull-down reloads from the start.
                commonAdapter.clearDatas();
                pageindex = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented first, so initData requests the next page.
                pageindex++;
                initData();
            }

        });
        integrallist.setMode(PullToRefreshBase.Mode.BOTH);
        integrallist.setAdapter(commonAdapter);
        // The first load runs with pageindex 1.
        initData();
    }

    private void initData() {
        // A new dialog is made per request and kept final for the listeners.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The user id and paging values are sent as one JSON string under the "data" key, e.g.
        // {"data":"{\"userid\":…,\"pageindex\":1,\"pagesize\":10}"}.
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.10:128/interface/IntegralRecordInterface/MyIntegral", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Code 1 carries the records as a JSON string in "data"; other codes pass msg
                    // to T.showShort. A missing key throws JSONException, which skips
                    // onRefreshComplete but not the dialog cancel.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            // The TypeToken keeps the generic type, so Gson yields a
                            // List<Integral>.
                            integrals = gson.fromJson(data,new TypeToken<List<Integral>>(){}.getType());
                            // Unlike the other list screens, notifyDataSetChanged is only called
                            // inside this branch, so an empty page hides nothing and refreshes
                            // nothing.
                            if(integrals.size() > 0) {
                                labelContent.setVisibility(View.GONE);
                                commonAdapter.setData(integrals);
                                commonAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                    // Ends the refresh indicator so another pull can start.
                    integrallist.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(dialog != null){
                    dialog.cancel();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null message gets a generic retry text, "Network is unreachable" gets a fixed
                // network-failure text, and other messages are shown unchanged.
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, error.getMessage());
                    }
                } else {
                    T.showLong(context, "系统错误,请再次刷新");
                }
                // The same cleanup as on success: end the refresh, then close the dialog.
                integrallist.onRefreshComplete();
                if(dialog != null){
                    dialog.cancel();
                }
            }
        });
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        // Any click finishes the screen; only the back button is registered with this listener.
        finish();
    }
}
