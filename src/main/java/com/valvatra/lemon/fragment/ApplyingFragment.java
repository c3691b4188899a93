/*
 * Shows the signed-in user's orders for one order state as a paged pull-to-refresh list, and lets
 * the user pay for or cancel an order from its row. Pulling down or any successful pay or cancel
 * clears the adapter, resets to page 1 and calls initData again. Pulling up requests the next
 * page. Row buttons reach the fragment through the adapter's click callback. Every request uses
 * the application-wide Volley queue and user, so MyApplication.user must be set before this
 * fragment loads.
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
import com.valvatra.lemon.bean.ApplyingShops;
import com.valvatra.lemon.bean.MyOrder;
import com.valvatra.lemon.utils.AlipayUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyingFragment extends Fragment implements MyOrderAdapter.ICallback {
    /**
     * Sent as "orderstate" in every list request, so this fragment only ever asks for orders in
     * this one state.
     */
    private static final int ORDER_STATE = 1;// 订单状态

    private LinearLayout label_content;
    private PullToRefreshListView applyingcontent;

    private MyOrderAdapter myOrderAdapter;
    /**
     * Never read or written in this file; the list shown comes from myOrders.
     */
    private List<ApplyingShops>  applyings = new ArrayList<ApplyingShops>();
    /**
     * Handed to the adapter at construction; click handlers index into this list by row position.
     */
    private List<MyOrder> myOrders = new ArrayList<MyOrder>();
    /**
     * pagesize is fixed at 10 per request; pageindex is 1-based and is the only paging state,
     * advanced by pull-up and reset to 1 by every reload.
     */
    private int pagesize = 10,pageindex = 1;

    private View mView;
    private LoadingProgressDialog dialog;
    private Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so initView and the first load run
        // only once per fragment instance, and the loaded orders survive view re-creation.
        if(mView == null){
            initView(inflater);
        }
        return mView;
    }
    private void initView(LayoutInflater inflater){
        context=getActivity();
        mView = inflater.inflate(R.layout.fragment_applying, null);
        label_content = (LinearLayout) mView.findViewById(R.id.appling_content);
        applyingcontent = (PullToRefreshListView) mView.findViewById(R.id.applying_content);
        myOrderAdapter=new MyOrderAdapter(context, myOrders,this);
        applyingcontent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down clears existing rows before asking for page 1, so the response
                // replaces the list rather than adding to it.
                myOrderAdapter.clearDatas(); //清空集合，给下拉更新使用
                pageindex = 1;
                initData();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up keeps existing rows and asks for the next page, e.g. from pageindex 2 to
                // 3, which requests orders 21 to 30.
                pageindex++;
                initData();
            }
        });
        // BOTH enables pull-down refresh and pull-up load-more on the same list.
        applyingcontent.setMode(PullToRefreshBase.Mode.BOTH);
        applyingcontent.setAdapter(myOrderAdapter);
        applyingcontent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(context, OrderInfoDetailActivity.class);
                // Positions reported by the pull-to-refresh list include the header row it puts
                // before the orders, so position 1 maps to myOrders index 0.
                i.putExtra("orderid", myOrders.get(position - 1).getId());
                startActivity(i);
            }
        });
        initData();
    }
    private void initData(){
        // A new dialog is built and shown for every load; the response and error listeners each
        // dismiss it when they finish.
        dialog = new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);
        dialog.show();
        JSONObject json=new JSONObject();
        try {
            json.put("userid",MyApplication.user.getId());
            json.put("orderstate",ORDER_STATE);
            json.put("pageindex",pageindex);
            json.put("pagesize",pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parameters are sent as a string under the single key "data", e.g.
        // {"data":"{\"userid\":5,\"orderstate\":1,\"pageindex\":1,\"pagesize\":10}"}, not as
        // nested JSON.
        Map<String, String> params = new HashMap<>();
        params.put("data",json.toString());
        JSONObject object=new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/OrderInterface/GetMyOrder", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code=response.getInt("code");
                    String msg=response.getString("msg");
                    switch (code){
                        // Code 1 is the only success case; any other code shows the server's msg
                        // as a toast.
                        case 1:
                            Gson gson=new Gson();
                            JSONArray data=response.getJSONArray("data");
                            List<MyOrder> page = gson.fromJson(data.toString(),new TypeToken<List<MyOrder>>(){}.getType());
                            // An empty page changes nothing on screen, so a pull-up past the last
                            // page leaves the current rows and visibility as they are.
                            if(page.size()>0){
                                label_content.setVisibility(View.GONE);
                                applyingcontent.setVisibility(View.VISIBLE);
                                myOrderAdapter.setData(page);
                                myOrderAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            T.showShort(context,msg);
                    }
                    // Ends the pull gesture's spinner; it is inside the try, so it is not reached
                    // when reading code, msg or data throws.
                    applyingcontent.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try so the dialog is dismissed even when the response is
                // missing a field.
                if(dialog!=null){
                    dialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                String volleyerror = error.getMessage();
                // A null error message gets the generic retry prompt; a message containing
                // "Network is unreachable" gets the connection-failure text; any other message is
                // shown as it is.
                if(volleyerror!=null){
                    if(error.getMessage().contains("Network is unreachable")){
                        T.showLong(context, "网络连接失败");
                    }else{
                        T.showLong(context, error.getMessage());
                    }
                }else{
                    T.showLong(context, "系统错误,请再次刷新");
                }
                if(dialog!=null){
                    dialog.dismiss();
                }
                applyingcontent.onRefreshComplete();
            }
        });
        queue.add(request);
    }

    /**
     * Sent as "state" in the cancel request; this value is fixed for every cancel from this
     * screen.
     */
    private static final int CANCELSTATE=1;//取消申请的状态

    @Override
    public void click(View v) {
        // The tag must be the row's Integer index into myOrders, with no header offset; the cast
        // throws if a clicked view carries any other tag.
        int clickposition = (Integer) v.getTag();
        switch (v.getId()){
            case R.id.apply:
                commit(clickposition);
                break;
            case R.id.other:
                cancelOrder(myOrders.get(clickposition).getId());
                break;
        }
    }
    private void commit(int position){
        String paytype=myOrders.get(position).getPaytype();
        final String orderNumber=myOrders.get(position).getOrdernumber();
        String orderpaymoney=myOrders.get(position).getRealprice();
        String orderdesc=myOrders.get(position).getDesc();
        // Only paytype "0" (a prompt to choose a payment method) and "2" (Alipay) are handled; any
        // other value does nothing.
        if(paytype.equals("0")){
            T.showShort(context,"没选择支付方式");
        }else if(paytype.equals("2")){
            //支付宝支付方式
            AlipayUtils alipayUtils=new AlipayUtils(getActivity());
            // A non-empty result from apply is the only signal used to reload the list from page
            // 1; an empty string leaves the list untouched.
            String apply=alipayUtils.apply(orderdesc,orderNumber,orderpaymoney);
            if(apply.length()>0){
                myOrderAdapter.clearDatas();
                myOrderAdapter.notifyDataSetChanged();
                pageindex = 1;
                initData();
            }
        }
    }
    /**
     * 申请取消
     * @param id
     */
    private void cancelOrder(int id){
        JSONObject json=new JSONObject();
        try {
            json.put("userid",MyApplication.user.getId());
            // Only one id is sent under "orderids".
            json.put("orderids",id);
            json.put("state",CANCELSTATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("data",json.toString());
        JSONObject object=new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/OrderInterface/DelOrder", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code=response.getInt("code");
                    String msg=response.getString("msg");
                    switch (code){
                        // On success the list is cleared and reloaded from page 1 so the cancelled
                        // order's new state is reflected; this request shows no loading dialog.
                        case 1:
                            myOrderAdapter.clearDatas();
                            myOrderAdapter.notifyDataSetChanged();
                            pageindex = 1;
                            initData();
                            break;
                        default:
                            T.showShort(context,msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                String volleyerror = error.getMessage();
                if(volleyerror!=null){
                    if(error.getMessage().contains("Network is unreachable")){
                        T.showLong(context, "网络连接失败");
                    }else{
                        T.showLong(context, error.getMessage());
                    }
                }else{
                    T.showLong(context, "系统错误,请再次刷新");
                }
            }
        });
        queue.add(request);
    }
}
