/*
 * Shows a paged, pull-to-refresh list of the current user's orders filtered by one fixed order
 * state, and lets each row either re-order its items or delete the order. onCreateView builds the
 * view once and starts initData, which posts the page request; pulling down resets to page one and
 * pulling up advances the page, each calling initData again. The adapter calls back into click
 * with a row position stored in the tapped view's tag, which routes to buyAgin or deleteOrder. All
 * three requests go through the shared MyApplication.queue with the same wrapped body shape and
 * the same error-toast logic, and a successful delete reloads from page one.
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
import com.valvatra.lemon.activity.OrderformActivity;
import com.valvatra.lemon.adapter.MyOrderAdapter;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.ApplyingShops;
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

public class CompleteFragment extends Fragment implements MyOrderAdapter.ICallback {

    /**
     * Set from getActivity() in initView and used afterwards for the dialog, toasts, the adapter
     * and every Intent.
     */
    private Context context;
    /**
     * Cached root view; once it exists, onCreateView returns it as is, so the list, adapter and
     * first load are set up only once per fragment instance.
     */
    private View mView;
    /**
     * Empty-state area; it is hidden when the first non-empty page arrives, and nothing in this
     * class shows it again.
     */
    private LinearLayout labelContent;
    private PullToRefreshListView completelist;
    /**
     * Replaced by a new dialog on every initData call, so the response handlers dismiss whichever
     * dialog was created last.
     */
    private LoadingProgressDialog dialog;
    /**
     * One-based page number sent to the server; pull-down and a successful delete set it to 1,
     * pull-up increments it before the request.
     */
    private int pageindex = 1;
    private int pagesize = 10;
    /**
     * Sent as "state" in the delete request.
     */
    private final static int DELETESTATE = 0;
    /**
     * Sent as "orderstate" so the order list request returns only orders with this state.
     */
    private final static int ORDER_STATE = 5;
    /**
     * The same list instance is passed to the adapter constructor, and the row-click handlers look
     * orders up in it by position.
     */
    private List<MyOrder> myOrders=new ArrayList<>();
    private MyOrderAdapter myOrderAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment's view is requested again, the null check keeps the existing view and
        // adapter instead of rebuilding them and reloading page one.
        if (null == mView) {
            initView(inflater);
        }
        return mView;
    }

    private void initView(LayoutInflater inflater) {
        context = getActivity();
        mView = inflater.inflate(R.layout.fragment_complete, null);
        labelContent = (LinearLayout) mView.findViewById(R.id.complete_content);
        completelist = (PullToRefreshListView) mView.findViewById(R.id.complete_list);
        myOrderAdapter=new MyOrderAdapter(context,myOrders,this);
        completelist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Empties the adapter before page one is requested again.
                myOrderAdapter.clearDatas();
                pageindex=1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request, so with pagesize 10 the first pull-up
                // sends pageindex 2 for the next ten orders.
                pageindex++;
                initData();
            }
        });
        completelist.setAdapter(myOrderAdapter);
        completelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i =new Intent(context, OrderInfoDetailActivity.class);
                // Subtracting 1 skips the pull-to-refresh header row, which the list places at
                // position 0; tapping the first order gives position 1 and reads myOrders.get(0).
                i.putExtra("orderid",myOrders.get(position-1).getId());
                startActivity(i);
            }
        });
        // BOTH enables pulling in either direction, so both refresh callbacks above can fire.
        completelist.setMode(PullToRefreshBase.Mode.BOTH);
        initData();

    }

    private void initData() {
        dialog =new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);
        dialog.show();
        // The request body is a plain object such as {"userid":…, "orderstate":5, "pageindex":1,
        // "pagesize":10}, which is then wrapped below.
        JSONObject json =new JSONObject();
        try {
            json.put("userid",MyApplication.user.getId());
            json.put("orderstate",ORDER_STATE);
            json.put("pageindex",pageindex);
            json.put("pagesize",pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params =new HashMap<>();
        params.put("data",json.toString());
        // The whole payload travels as a JSON string under a single "data" key, for example
        // {"data":"{\"userid\":…,\"pageindex\":1}"}, rather than as nested JSON.
        JSONObject object =new JSONObject(params);
        RequestQueue queue= MyApplication.queue;
        JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/OrderInterface/GetMyOrder", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code=response.getInt("code");
                    String msg=response.getString("msg");
                    switch (code){
                        case 1:
                            Gson gson =new Gson();
                            JSONArray data=response.getJSONArray("data");
                            // The TypeToken supplies the generic List<MyOrder> type so Gson can
                            // build MyOrder objects from the "data" array.
                            List<MyOrder> page=gson.fromJson(data.toString(),new TypeToken<List<MyOrder>>(){}.getType());
                            // An empty page, for example a pull-up past the last order, leaves
                            // both the list and the empty-state view unchanged.
                            if(page.size()>0){
                                labelContent.setVisibility(View.GONE);
                                completelist.setVisibility(View.VISIBLE);
                                myOrderAdapter.setData(page);
                                myOrderAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                    // Runs after any response code, so the pull indicator and loading dialog close
                    // on both success and server-side failure.
                    completelist.onRefreshComplete();
                    if(dialog!=null){
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null message shows a generic retry text, a message containing "Network is
                // unreachable" shows a fixed network-failure text, and any other message is shown
                // verbatim.
                String volleyerror=error.getMessage();
                if(volleyerror!=null){
                    if(error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else {
                        T.showLong(context,error.getMessage());
                    }
                }else {
                    T.showLong(context,"系统错误,请再次刷新");
                }
                if(dialog!=null){
                    dialog.dismiss();
                }
                // Also ends the pull animation on failure so the list can be pulled again.
                completelist.onRefreshComplete();
            }
        });
        queue.add(request);
    }

    @Override
    public void click(View v) {
        // The tag must hold the Integer row position the adapter attached to the button; the cast
        // unboxes it.
        int position = (int) v.getTag();
        switch (v.getId()){
            case R.id.apply:
                buyAgin(position);
                break;
            case R.id.other://删除
                // The order id is looked up in myOrders by the tagged position.
                deleteOrder(myOrders.get(position).getId());
                break;
        }
    }

    private void deleteOrder(int id) {
        JSONObject json =new JSONObject();
        try {
            json.put("userid",MyApplication.user.getId());
            // A single order id is sent under "orderids" together with state DELETESTATE.
            json.put("orderids",id);
            json.put("state",DELETESTATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params =new HashMap<>();
        params.put("data",json.toString());
        JSONObject object =new JSONObject(params);
        RequestQueue queue= MyApplication.queue;
        JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/OrderInterface/DelOrder", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code=response.getInt("code");
                    String msg=response.getString("msg");
                    switch (code){
                        case 1:
                            T.showShort(context,msg);
                            // After a successful delete the adapter is cleared and page one is
                            // reloaded, so the removed order disappears and paging starts over.
                            myOrderAdapter.clearDatas();
                            myOrderAdapter.notifyDataSetChanged();
                            pageindex=1;
                            initData();
                            break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error-message rules as the list request; no dialog or refresh indicator is
                // open here, so only the toast is shown.
                String volleyerror=error.getMessage();
                if(volleyerror!=null){
                    if(error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else {
                        T.showLong(context,error.getMessage());
                    }
                }else {
                    T.showLong(context,"系统错误,请再次刷新");
                }
            }
        });
        queue.add(request);
    }

    private void buyAgin(int position) {
        List<ApplyingShops> shoplist=myOrders.get(position).getShoplist();
        JSONArray array=new JSONArray();
        // Each item of the chosen order becomes one object with Count, ShopID, Price taken from
        // the sign price, RealPrice and ShopName.
        for(int i=0;i<shoplist.size();i++){
            JSONObject json =new JSONObject();
            try {
                json.put("Count",shoplist.get(i).getCount());
                json.put("ShopID",shoplist.get(i).getId());
                json.put("Price",shoplist.get(i).getShopsignprice());
                json.put("RealPrice",shoplist.get(i).getShoprealprice());
                json.put("ShopName",shoplist.get(i).getName());
                // Items are written by index, so item i of the order lands at index i of the
                // array.
                array.put(i,json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject object =new JSONObject();
        try {
            object.put("UserID",MyApplication.user.getId());
            // The item array is sent under "OrderShowShop" and the user under "UserID", then
            // wrapped in the same "data" string as the other requests.
            object.put("OrderShowShop",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params =new HashMap<>();
        params.put("data",object.toString());
        JSONObject objectdata =new JSONObject(params);
        RequestQueue queue= MyApplication.queue;
        JsonObjectRequest requst=new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/OrderInterface/OrderShow", objectdata, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code=response.getInt("code");
                    String msg=response.getString("msg");
                    switch (code){
                        case 1:
                            // On success the server's order preview is copied field by field into
                            // a Bundle for the order form; each getString or getBoolean throws
                            // JSONException if its key is missing, and that is only printed.
                            JSONObject shops=response.getJSONObject("data");
                            Intent intent =new Intent(context,OrderformActivity.class);
                            Bundle bundle =new Bundle();
                            bundle.putString("score",shops.getString("score"));
                            bundle.putString("vcount",shops.getString("vcount"));
                            bundle.putString("giftcardcount",shops.getString("giftcardcount"));
                            bundle.putString("count",shops.getString("count"));
                            bundle.putString("realprice",shops.getString("realprice"));
                            bundle.putString("price",shops.getString("price"));
                            bundle.putString("prefprice",shops.getString("prefprice"));
                            // The shop list is passed on as raw JSON text rather than parsed here.
                            bundle.putString("shoplist",shops.getString("shoplist"));
                            bundle.putBoolean("hasaddress",shops.getBoolean("hasaddress"));
                            bundle.putString("defaultaddress",shops.getString("defaultaddress"));
                            intent.putExtra("shops",bundle);
                            // The order form is started for a result with request code 0.
                            startActivityForResult(intent,0);
                            break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error-message rules as the other two requests.
                String volleyerror=error.getMessage();
                if(volleyerror!=null){
                    if(error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else {
                        T.showLong(context,error.getMessage());
                    }
                }else {
                    T.showLong(context,"系统错误,请再次刷新");
                }
            }
        });
        queue.add(requst);
    }

}
