/*
 * Lists the current user's orders fetched with orderstate 3 in a paged pull-to-refresh list, and
 * lets the user confirm receipt of one. initView builds the list once and loads page 1. Pull-down
 * clears the adapter and reloads page 1; pull-up moves pageindex on and loads the next page. Both
 * go through initData, which posts to the order endpoint and hands a non-empty page to the
 * adapter. The adapter calls back into click with a tagged row; click prepares the request body
 * and a dialog whose confirm button runs apply, which reloads from page 1 on success.
 */
package com.valvatra.lemon.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.valvatra.lemon.activity.OrderInfoDetailActivity;
import com.valvatra.lemon.adapter.MyOrderAdapter;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.MyOrder;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportFragment extends Fragment implements MyOrderAdapter.ICallback {
    private View mView;
    private Context context;
    private LinearLayout labelContent;
    private PullToRefreshListView transportlist;
    /**
     * 1-based page number sent to the server. It is reset to 1 on pull-down and after a confirmed
     * receipt, and incremented on each pull-up, so after two pull-ups it is 3 and requests the
     * third page of pagesize (10) orders.
     */
    private int pageindex = 1;
    private int pagesize = 10;
    private MyOrderAdapter myOrderAdapter;
    private LoadingProgressDialog dialog;
    /**
     * Backing list handed to the adapter at construction; item clicks and click() look orders up
     * in it by position.
     */
    private List<MyOrder> myOrders = new ArrayList<>();
    /**
     * Sent as the orderstate filter in every list request.
     */
    private static final int ORDER_STATE = 3;

    /**
     * Row of the order awaiting confirmation, taken from the clicked view's tag.
     */
    private int applyposition;
    /**
     * Body for the confirm request, kept in a field because the dialog's confirm listener sends it
     * later.
     */
    private JSONObject applyobject;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and returned again on later calls, so the loaded rows and
        // page index survive the fragment's view being recreated.
        if (mView == null){
            initView(inflater);
        }
        return mView;
    }

    /*初始化视图及列表*/
    private void initView(LayoutInflater inflater) {
        context = getActivity();
        mView = inflater.inflate(R.layout.fragment_transport,null);
        labelContent = (LinearLayout) mView.findViewById(R.id.transport_content);
        transportlist = (PullToRefreshListView) mView.findViewById(R.id.transport_list);
        myOrderAdapter = new MyOrderAdapter(context,myOrders,this);
        transportlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                myOrderAdapter.clearDatas();
                pageindex = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up only advances the page; existing rows stay and the next page is passed
                // to the adapter in initData.
                pageindex ++;
                initData();
            }
        });
        transportlist.setAdapter(myOrderAdapter);
        transportlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, OrderInfoDetailActivity.class);
                // Position 0 is taken by the pull-to-refresh header row, so the order index is
                // position - 1. The detail screen receives the order id under "orderid".
                intent.putExtra("orderid", myOrders.get(position - 1).getId());
                startActivity(intent);
            }
        });
        // BOTH enables pull-down refresh and pull-up paging together.
        transportlist.setMode(PullToRefreshBase.Mode.BOTH);
        initData();
    }

    private void initData() {
        // A new loading dialog is created for each request and dismissed by either callback.
        dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("userid",MyApplication.user.getId());
            json.put("orderstate",ORDER_STATE);
            json.put("pageindex",pageindex);
            json.put("pagesize",pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server takes one "data" field whose value is the JSON text, so the body looks like
        // {"data":"{\"userid\":...,\"orderstate\":3,\"pageindex\":1,\"pagesize\":10}"}.
        Map<String, String> params = new HashMap<>();
        params.put("data",json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/OrderInterface/GetMyOrder", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    // Code 1 means success; any other code shows the server's msg as a toast.
                    switch (code){
                        case 1:
                            Gson gson = new Gson();
                            JSONArray data = response.getJSONArray("data");
                            List<MyOrder> page = gson.fromJson(data.toString(), new TypeToken<List<MyOrder>>() {}.getType());
                            // An empty page, such as paging past the last order, changes nothing
                            // on screen: the empty label or the existing rows stay as they were.
                            if (page.size()>0){
                                labelContent.setVisibility(View.GONE);
                                transportlist.setVisibility(View.VISIBLE);
                                myOrderAdapter.setData(page);
                                myOrderAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                    // Runs after success and after a non-1 code alike, so the dialog closes and
                    // the pull indicator stops either way.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    transportlist.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String volleyerror = error.getMessage();
                // A null message gets a generic retry hint, a message containing "Network is
                // unreachable" becomes a connection-failure toast, and any other message is shown
                // as is.
                if (volleyerror != null){
                    if (error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else {
                        T.showLong(context,error.getMessage());
                    }
                } else {
                    T.showLong(context, "系统错误,请再次刷新");
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                transportlist.onRefreshComplete();
            }
        });
        queue.add(request);
    }

    @Override
    public void click(View v) {
        // The clicked view's tag holds the row index as an Integer, unboxed here.
        applyposition = (int) v.getTag();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            json.put("orderid", myOrders.get(applyposition).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same single-"data"-field body as the list request, built before the dialog so the
        // confirm button only has to send it.
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        applyobject = new JSONObject(params);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提醒").setMessage("是否确认收货？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        apply(applyobject);
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void apply(JSONObject object) {
        RequestQueue queue = MyApplication.queue;
        // No loading dialog or refresh indicator is started for this request, so neither callback
        // has one to close.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/OrderInterface/SureFinishOrder",
                object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code){
                        case 1:
                            T.showShort(context, msg);
                            // After a successful confirmation the list is emptied and reloaded
                            // from page 1, rebuilding it from the server's current data.
                            myOrderAdapter.clearDatas();
                            myOrderAdapter.notifyDataSetChanged();
                            pageindex = 1;
                            initData();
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
                // Same error-message mapping as the list request.
                String volleyerror = error.getMessage();
                if (volleyerror != null){
                    if (error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else {
                        T.showLong(context,error.getMessage());
                    }
                }else {
                    T.showLong(context, "系统错误,请再次刷新");
                }
            }
        });
        queue.add(request);
    }
}
