/*
 * Shows the signed-in user's coupons in a pull-to-refresh list, fetched page by page from a remote
 * endpoint. initView wires the views, binds each Coupon to a row through an anonymous
 * CommonAdapter and starts the first load. Every later load also goes through initData, triggered
 * by the pull gestures or by returning from CouponsDialog with RESULT_OK. pageindex is the shared
 * state: pull-down and the dialog result reset it to 1, pull-up increments it, and initData sends
 * whatever value it holds at call time. Each request opens its own loading dialog, which both the
 * success and the error listener cancel.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.valvatra.lemon.bean.Coupon;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.CouponsDialog;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private Context context;
    private LinearLayout labelContent;
    /**
     * The initial backing list handed to the adapter; onResponse later reassigns this field to
     * each freshly parsed page.
     */
    private List<Coupon> coupons = new ArrayList<>();
    private CommonAdapter<Coupon> couponCommonAdapter;
    private PullToRefreshListView couponlist;
    /**
     * Page size sent with every request.
     */
    private int pagesize = 10;
    /**
     * The page number starts at 1, so after the first load and two pull-ups it is 3.
     */
    private int pageindex = 1;
    private RelativeLayout couponRl;
    private TextView usedTv;
    private ImageView add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        initView();
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        add = (ImageView) findViewById(R.id.add);
        add.setOnClickListener(this);
        labelContent = (LinearLayout) findViewById(R.id.coupon_content);
        couponlist = (PullToRefreshListView) findViewById(R.id.coupon_list);
        couponCommonAdapter = new CommonAdapter<Coupon>(context,coupons,R.layout.coupon_item) {
            @Override
            public void convert(ViewHolder holder,Coupon coupon) {
                // Joins name, needmoney, "-" and money with no separators, so a coupon named X
                // with needmoney 100 and money 20 shows "X100-20".
                holder.setText(R.id.coupon_name,coupon.getName()+coupon.getNeedmoney()+"-"+coupon.getMoney());
                holder.setText(R.id.coupon_desc,coupon.getDesc());
                holder.setText(R.id.coupon_time,"使用日期："+coupon.getStarttime()+"--"+coupon.getEndtime()+"日");
                // Looked up from the holder's convert view on every bind, so this field only ever
                // refers to the most recently bound row.
                couponRl = (RelativeLayout) holder.getConvertView().findViewById(R.id.coupon_rl);
                // A usestate of true picks the use drawable; false picks the used one.
                if(coupon.isUsestate()){
                    couponRl.setBackgroundResource(R.drawable.use);
                }else{
                    couponRl.setBackgroundResource(R.drawable.used);
                }
                usedTv = (TextView) holder.getConvertView().findViewById(R.id.coupon_used);
                // Overdue coupons hide the coupon_used label; all others show it.
                if(coupon.isoverdue()){
                    usedTv.setVisibility(View.GONE);
                }else {
                    usedTv.setVisibility(View.VISIBLE);
                }

            }
        };
        couponlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down clears the adapter and returns to page 1 before fetching, so the
                // reload starts from the first page.
                couponCommonAdapter.clearDatas();
                pageindex = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request, so initData asks for the next page.
                pageindex++;
                initData();
            }

        });
        // BOTH enables the pull-down and pull-up callbacks registered above.
        couponlist.setMode(PullToRefreshBase.Mode.BOTH);
        couponlist.setAdapter(couponCommonAdapter);
        // The first load runs as soon as the views are wired, with pageindex still at 1.
        initData();
    }

    private void initData() {
        // A new dialog is made on each call and kept final so the anonymous listeners below can
        // cancel it.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            // The user id comes from MyApplication.user, together with the current paging values.
            json.put("userid", MyApplication.user.getId());
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The inner object is serialized to a string and wrapped under one "data" key, so the body
        // is {"data":"{\"userid\":…,\"pageindex\":2,\"pagesize\":10}"} rather than having the
        // fields at the top level.
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.10:128/interface/MyCouponInterface/MyCoupon", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Code 1 carries the list as a JSON string under "data"; any other code passes
                    // msg to T.showShort. A missing key throws JSONException, which skips
                    // onRefreshComplete but still reaches the dialog cancel below.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            // The TypeToken keeps the generic element type, so Gson builds a
                            // List<Coupon> rather than raw maps.
                            coupons = gson.fromJson(data,new TypeToken<List<Coupon>>(){}.getType());
                            // Only a non-empty page hides the labelContent placeholder and is
                            // handed to the adapter; an empty page leaves both unchanged.
                            if(coupons.size() > 0) {
                                labelContent.setVisibility(View.GONE);
                                couponCommonAdapter.setData(coupons);
                            }
                            //有数据显示列表，无数据显示错误提示
                            couponCommonAdapter.notifyDataSetChanged();

                            break;
                        default:
                             T.showShort(context,msg);
                            break;
                    }
                    // Ends the pull-to-refresh indicator so the next pull can start.
                    couponlist.onRefreshComplete();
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
                // A null message gets a generic retry text, a message containing "Network is
                // unreachable" gets a fixed network-failure text, and any other message is shown
                // as it is.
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
                // The same cleanup as on success: end the refresh, then close this request's
                // dialog.
                couponlist.onRefreshComplete();
                if(dialog != null){
                    dialog.cancel();
                }
            }
        });
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener: back closes the screen and add opens CouponsDialog.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.add:
              addCoupon();
                break;
        }
    }

    private void addCoupon() {
        Intent intent = new Intent(this,CouponsDialog.class);
        // Request code 0 is the value onActivityResult checks for.
        startActivityForResult(intent,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only for request code 0 with RESULT_OK; a cancelled dialog leaves the
        // list as it was.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            pageindex = 1;
            couponCommonAdapter.clearDatas();
            // Notifies right after clearing so the old rows disappear while page 1 loads.
            couponCommonAdapter.notifyDataSetChanged();
            initData();
        }
    }

}
