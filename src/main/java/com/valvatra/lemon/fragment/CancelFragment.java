/*
 * Shows the current user's orders whose state is 4 as a pull-to-refresh list and lets a row button
 * delete its order. initView builds the list once and calls initData, which posts a paged query
 * and hands the returned page to the adapter. Pulling down clears the adapter and resets pageindex
 * to 1; pulling up adds one to pageindex before querying again. The adapter reports button taps to
 * click, which posts a delete and, on success, clears the list and reloads page one. Both requests
 * wrap their JSON as a string under a "data" key and go through the shared Volley queue in
 * MyApplication.
 */
package com.valvatra.lemon.fragment;

import android.content.Context;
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

/**
 * Implementing MyOrderAdapter.ICallback lets buttons inside list rows report back to click, since
 * the adapter receives this fragment at construction.
 */
public class CancelFragment extends Fragment implements MyOrderAdapter.ICallback {

    private Context context;

    /**
     * Cached root view, so the layout, the listeners and the first load are set up only on the
     * first onCreateView call.
     */
    private View mView;

    /**
     * Holds the dialog of the most recent initData call; the response and error handlers dismiss
     * whatever this field holds when they run.
     */
    private LoadingProgressDialog dialog;

    private MyOrderAdapter myOrderAdapter;

    /**
     * Passed to the adapter at construction; item clicks and deletes look up order ids by position
     * in this list.
     */
    private List<MyOrder> myOrders=new ArrayList<MyOrder>();
    /**
     * One-based page number sent with each query: a fresh load asks for page 1, and two pull-ups
     * after it ask for pages 2 and 3, each of pagesize 10.
     */
    private int pageindex=1;
    private int pagesize=10;


    /**
     * Hidden, with the list made visible, once a query returns at least one order.
     */
    private LinearLayout labelContent;
    private PullToRefreshListView cancellist;

    private static final int ORDER_STATE=4;//获取已经取消的订单

    /**
     * Sent as the "state" field of the delete request.
     */
    private static final int DELETESTATE=0;//删除

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // On later calls the cached view is returned as is, so no second load starts when the
        // fragment's view is recreated.
        if (mView == null) {
            initView(inflater);
        }
        return mView;
    }

    private void initView(LayoutInflater inflater){
        context = getActivity();
        // Inflated without a parent; the view returned by onCreateView is attached by the fragment
        // machinery.
        mView = inflater.inflate(R.layout.fragment_cancel, null);
        labelContent=(LinearLayout)mView.findViewById(R.id.cancel_content);
        cancellist=(PullToRefreshListView)mView.findViewById(R.id.cancel_list);
        myOrderAdapter=new MyOrderAdapter(context,myOrders,this);
        cancellist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The old rows are cleared and the page reset before querying, so page one
                // replaces the list instead of being added to it.
                myOrderAdapter.clearDatas();
                pageindex=1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page number is advanced before the query, so the request asks for the next
                // page after the last one requested.
                pageindex=pageindex+1;
                initData();
            }
        });
        cancellist.setAdapter(myOrderAdapter);

        cancellist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(context,OrderInfoDetailActivity.class);
                // The pull-to-refresh list counts its own header in the reported position, so one
                // is subtracted to index myOrders.
                i.putExtra("orderid",myOrders.get(position-1).getId());
                startActivity(i);
            }
        });

        // BOTH enables pull-down refresh and pull-up paging at the same time.
        cancellist.setMode(PullToRefreshBase.Mode.BOTH);

        initData();

    }

    private void initData(){
        // A new dialog is shown on every load, including each pull, and is dismissed by whichever
        // handler runs.
        dialog=new LoadingProgressDialog(context,"正在加载...", R.anim.loading_lemon);
        dialog.show();

        JSONObject json = new JSONObject();
        try {
            // Reads the logged-in user held in MyApplication, so a user must be set before this
            // fragment loads.
            json.put("userid", MyApplication.user.getId());
            json.put("orderstate", ORDER_STATE);
            json.put("pageindex",pageindex);
            json.put("pagesize",pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<String, String>();
        // The inner JSON becomes a string value, so the body looks like
        // {"data":"{\"userid\":7,\"orderstate\":4,\"pageindex\":2,\"pagesize\":10}"}.
        params.put("data", json.toString());

        JSONObject object = new JSONObject(params);
        //如果服务器不能自动解析json，需要按照服务器参数格式包装一下
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "http://203.0.113.10:128/interface/OrderInterface/GetMyOrder",
                object,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject s) {
                        try {
                            // A code of 1 means success and carries the page in "data"; any other
                            // code only shows the server's msg.
                            int code = s.getInt("code");
                            String msg = s.getString("msg");
                            switch (code) {
                                case 1:
                                    Gson gson=new Gson();
                                    JSONArray data=s.getJSONArray("data");
                                    List<MyOrder> page= gson.fromJson(data.toString(),
                                            new TypeToken<List<MyOrder>>(){}.getType());

                                    // An empty page changes nothing, so the label stays visible
                                    // when there are no orders, and a pull-up past the last page
                                    // leaves the list as it was.
                                    if (page.size()>0){
                                        labelContent.setVisibility(View.GONE);
                                        cancellist.setVisibility(View.VISIBLE);
                                        myOrderAdapter.setData(page);
                                        myOrderAdapter.notifyDataSetChanged();
                                    }

                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;
                            }
                            // Ends the pull animation for both directions once the response has
                            // been handled.
                            cancellist.onRefreshComplete();

                            if(dialog!=null)
                                dialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A null message shows the generic retry text; a message containing "Network is
                // unreachable" shows a network-failure text, and any other message is shown as is.
                String volleyerror=error.getMessage();
                if(volleyerror!=null) {
                    if (error.getMessage().contains("Network is unreachable"))
                        T.showLong(context, "网络连接失败");
                    else
                        T.showLong(context, error.getMessage());
                }else{
                    T.showLong(context,"系统错误,请再次刷新");
                }

                if(dialog!=null)
                    dialog.dismiss();
                cancellist.onRefreshComplete();
            }
        }
        );
        queue.add(request);
    }



    /**
     * The adapter stores the row position in the button's tag; only the apply button's id is
     * handled, and taps on other ids do nothing.
     */
    @Override
    public void click(View v) {
        //列表按钮点击事件回调
        int position=(Integer)v.getTag();
        switch (v.getId()){
            case R.id.apply://删除
                // This position comes from the adapter's tag rather than the list view, so no
                // header offset is subtracted here.
                deleteOrder(myOrders.get(position).getId());
                break;
        }
    }

    private void deleteOrder(int id){
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            // One order id per request is sent under "orderids".
            json.put("orderids", id);
            json.put("state",DELETESTATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());

        JSONObject object = new JSONObject(params);
        //如果服务器不能自动解析json，需要按照服务器参数格式包装一下
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "http://203.0.113.10:128/interface/OrderInterface/DelOrder",
                object,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject s) {
                        try {
                            int code = s.getInt("code");
                            String msg = s.getString("msg");
                            switch (code) {
                                case 1:
                                    T.showShort(context, msg);
                                    // After a successful delete, the rows are cleared and page one
                                    // is fetched again, so the list shows the server's state
                                    // without the removed order.
                                    myOrderAdapter.clearDatas();
                                    myOrderAdapter.notifyDataSetChanged();
                                    pageindex=1;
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

                // Same message choice as the load error handler; no dialog was opened for a
                // delete, so there is nothing to dismiss.
                String volleyerror=error.getMessage();
                if(volleyerror!=null) {
                    if (error.getMessage().contains("Network is unreachable"))
                        T.showLong(context, "网络连接失败");
                    else
                        T.showLong(context, error.getMessage());
                }else{
                    T.showLong(context,"系统错误,请再次刷新");
                }
            }
        }
        );
        queue.add(request);
    }


}
