/*
 * Shows the signed-in user's saved products in a swipe-menu list and lets each entry be opened or
 * removed. initView builds the list, a swipe menu with one delete item and a CommonAdapter over
 * myCollects, then calls initData to load the first page of up to ten entries. initData and
 * deletData each show a loading dialog and post a JSON string, wrapped under the key data, on the
 * shared Volley queue from MyApplication. Each cancels its dialog in both the success and the
 * error callback. A delete reply calls initData again, so the list is refreshed from the server
 * rather than edited locally.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.MyCollect;
import com.valvatra.lemon.utils.DensityUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private SwipeMenuListView collectlist;
    private CommonAdapter<MyCollect> collectCommonAdapter;
    /**
     * Backs the adapter and both click handlers. initData replaces it with the parsed server list,
     * so positions reported by the list view index into the latest loaded page.
     */
    private List<MyCollect> myCollects;
    private Context context;
    private XRecyclerView mRecyclerView;
    /**
     * Placeholder for an empty list. It is hidden once a load returns at least one entry, and
     * nothing in this class shows it again.
     */
    private LinearLayout labelContent;

    /**
     * Paging parameters sent by initData. pageindex is never changed in this class, so every load
     * asks for page 1 with ten entries.
     */
    private int pagesize=10;
    private int pageindex=1;

    /**
     * Starts with an empty list so the adapter built in initView has data to show before the first
     * response arrives.
     */
    public MyCollectActivity() {
        this.myCollects = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        initView();
    }

    private void initView() {
        this.context = this;
        this.back = (ImageButton) findViewById(R.id.back);
        this.back.setOnClickListener(this);
        this.labelContent = (LinearLayout) findViewById(R.id.collect_content);
        this.collectlist = (SwipeMenuListView) findViewById(R.id.collect_list);

        // Every row gets the same menu with a single item, so that item is always index 0 in
        // onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0xC9, 0xCE)));
                // The width is the value 60 passed through DensityUtils.dp2px with this context.
                deleteItem.setWidth(DensityUtils.dp2px(context, 60));
                deleteItem.setTitle("\u5220\u9664");
                deleteItem.setTitleColor(Color.rgb(0xFC, 0xFC, 0xFC));
                deleteItem.setTitleSize(18);
                menu.addMenuItem(deleteItem);
            }
        };
        this.collectlist.setMenuCreator(creator);

        this.collectlist.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                MyCollect myCollect = myCollects.get(position);
                switch (index) {
                    case 0:
                        // The product id is stored as text and parsed here. A non-numeric value
                        // makes Integer.valueOf throw NumberFormatException before any request is
                        // sent.
                        deletData(Integer.valueOf(myCollects.get(position).getSshopid()));
                        // The adapter is emptied right after the delete request is queued, before
                        // the server answers. Rows come back when the delete reply arrives and its
                        // callback runs initData; the error callback does not reload, so the list
                        // stays empty then.
                        collectCommonAdapter.clearDatas();
                        collectCommonAdapter.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });

        // convert fills one row with the price between fixed prefix and suffix text and with the
        // name. It then has ImageLoader fetch the image from the server host joined with the
        // relative sshowimg path.
        collectCommonAdapter = new CommonAdapter<MyCollect>(context,myCollects,R.layout.collect_item) {
            @Override
            public void convert(ViewHolder holder,final MyCollect myCollect) {
                holder.setText(R.id.price,"\u00a5" +myCollect.getSrealprice()+"\u5143");
                holder.setText(R.id.name,myCollect.getSname());
                ImageView imageView= (ImageView) holder.getConvertView().findViewById(R.id.image);
                ImageLoader.getInstance().displayImage("http://203.0.113.10:128" + myCollect.getSshowimg(),imageView);
            }
        };

        this.collectlist.setAdapter(collectCommonAdapter);
        // Tapping a row opens ProductdetailsActivity with the product id, parsed to an Integer,
        // under the extra detailId.
        this.collectlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(MyCollectActivity.this, ProductdetailsActivity.class);
                intent.putExtra("detailId",Integer.valueOf(myCollects.get(position).getSshopid()));
                startActivity(intent);
            }
        });
        initData();
    }

    /**
     * Removes one saved product, by id, for the current user. MyApplication.user is read with no
     * null check, so this screen expects a signed-in user.
     */
    private void deletData(int id) {
        final LoadingProgressDialog dialog= new LoadingProgressDialog(context, "\u6b63\u5728\u52a0\u8f7d...", R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            json.put("shopid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the same nesting as initData: the whole JSON object travels as one string field
        // named data.
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue= MyApplication.queue;
        JsonObjectRequest request= new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/MyCareInterface/DelMyCare", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            // Both branches show the server message, so success and failure differ
                            // here only in the text the server returns.
                            switch (code){
                                case 1:
                                    T.showShort(context, msg);
                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after every reply that reaches onResponse, whatever its code and
                        // even after a caught JSONException, so the list is reloaded each time.
                        initData();
                        if (dialog!=null){
                            dialog.cancel();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Three outcomes are handled. The unreachable-network message maps to a
                        // fixed notice, any other message is shown as is, and a null message gets
                        // a fixed fallback text.
                        String volleyerror=error.getMessage();
                        if (volleyerror!=null) {
                            if (error.getMessage().contains("Network is unreachable")) {
                                T.showLong(context, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
                            } else {
                                T.showLong(context, error.getMessage());
                            }
                        }else {
                            T.showLong(context, "\u7cfb\u7edf\u9519\u8bef,\u8bf7\u518d\u6b21\u5237\u65b0");
                        }
                        if (dialog!=null){
                            dialog.cancel();
                        }
                    }
                });
        queue.add(request);
    }

    /**
     * Loads page pageindex with pagesize entries for the current user and hands the parsed list to
     * the adapter. Each call opens its own dialog, so this dialog and the one from deletData are
     * cancelled separately.
     */
    private void initData() {
        final LoadingProgressDialog dialog= new LoadingProgressDialog(context, "\u6b63\u5728\u52a0\u8f7d...", R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            json.put("pageindex",pageindex);
            json.put("pagesize",pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue= MyApplication.queue;
        JsonObjectRequest request= new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/MyCareInterface/GetMyCare", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            switch (code){
                                case 1:
                                    Gson gson= new Gson();
                                    String data = response.getString("data");
                                    // Gson builds a new list from the data string. myCollects is
                                    // reassigned so the click handlers read the same list the
                                    // adapter receives.
                                    myCollects=gson.fromJson(data,new TypeToken<List<MyCollect>>(){}.getType());
                                    // An empty result leaves the placeholder in its current state.
                                    if(myCollects.size()>0){
                                        labelContent.setVisibility(View.GONE);
                                    }
                                    collectCommonAdapter.setData(myCollects);
                                    collectCommonAdapter.notifyDataSetChanged();
                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the parse attempt, so the dialog closes even when a
                        // JSONException was caught.
                        if (dialog!=null){
                            dialog.cancel();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String volleyerror=error.getMessage();
                        if (volleyerror!=null) {
                            if (error.getMessage().contains("Network is unreachable")) {
                                T.showLong(context, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
                            } else {
                                T.showLong(context, error.getMessage());
                            }
                        }else {
                            T.showLong(context, "\u7cfb\u7edf\u9519\u8bef,\u8bf7\u518d\u6b21\u5237\u65b0");
                        }
                        if (dialog!=null){
                            dialog.cancel();
                        }
                    }
                });
        queue.add(request);
    }


    /**
     * The back button is the only view registered with this listener, so any click closes the
     * screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }


}
