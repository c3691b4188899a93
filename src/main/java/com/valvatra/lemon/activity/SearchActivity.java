/*
 * Paged shop search shown as a two-column grid. Every load goes through initData, which posts the
 * page index, page size and shop-name filter wrapped under "data". It parses the returned list
 * with Gson and hands it to the adapter. Pull-to-refresh and the search button reset the page to
 * 1, load-more increments it, and all three share the shopname and pageindex fields. Tapping an
 * item opens ProductdetailsActivity with the shop's name, real price and id.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.SearchAdapter;
import com.valvatra.lemon.bean.SearchShop;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener {

    private Context context;
    private ImageButton back;

    private EditText searchEt;
    private Button search;

    private XRecyclerView mRecyclerView;
    /**
     * Starts empty, so the first load at creation sends an empty shopname filter.
     */
    private String shopname = "";
    private List<SearchShop> searchShops = new ArrayList<>();

    private SearchAdapter mAdapter;
    /**
     * Pages are numbered from 1: refresh and search reset to 1, and each load-more adds one, e.g.
     * 1 → 2 → 3.
     */
    private int pageindex = 1;//页数
    private int pagesize = 10;//每页多少条数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initView();
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        searchEt = (EditText) findViewById(R.id.et_search);
        search = (Button) findViewById(R.id.btn_search);
        search.setOnClickListener(this);

        mRecyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
        //设置布局样式
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLaodingMoreProgressStyle(7);
        mRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // The adapter is built around the initial empty list; later data reaches it only through
        // setData in the response listener.
        mAdapter = new SearchAdapter(context, searchShops);
        mRecyclerView.setAdapter(mAdapter);
        refresh();
        //商品点击事件
        mAdapter.setOnItemClickListener(new SearchAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, SearchShop searchdata) {
                Intent intent = new Intent(context, ProductdetailsActivity.class);
                intent.putExtra("detailName", searchdata.getShopname());
                intent.putExtra("detailPrice", searchdata.getShoprealprice());
                intent.putExtra("detailId", searchdata.getId());
                startActivity(intent);
            }
        });
        // The shopname parameter hides the field; every caller passes the field's current value.
        initData(shopname);
    }


    private void refresh() {
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {

            @Override
            public void onRefresh() {
                // Order: the page is reset and the request queued, then the adapter is cleared and
                // the refresh spinner stopped at once. The new rows appear later, when the
                // response calls setData.
                pageindex = 1;
                initData(shopname);
                mAdapter.clearDatas();
                mAdapter.notifyDataSetChanged();
                mRecyclerView.refreshComplete();
            }

            @Override
            public void onLoadMore() {
                // loadMoreComplete runs right after queueing, not when the next page arrives.
                pageindex += 1;
                initData(shopname);
                mAdapter.notifyDataSetChanged();
                mRecyclerView.loadMoreComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_search:
                // Only the search button updates the stored filter, so later refresh and load-more
                // calls keep this text.
                shopname = searchEt.getText().toString().trim();
                pageindex = 1;
                pagesize = 10;
                // The list is cleared before the request so old results disappear while the new
                // page loads.
                mAdapter.clearDatas();
                initData(shopname);
                break;
        }
    }

    /**
     * 加载数据
     */
    private void initData(String shopname) {
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            // Sent inside the "data" wrapper string, e.g.
            // {"data":"{\"pageindex\":1,\"pagesize\":10,\"shopname\":\"\"}"}.
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
            json.put("shopname", shopname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/ShopInterface/ShopList", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            Gson gson = new Gson();
                            String data = response.getString("data");
                            // "data" is read as a string and parsed into a List of SearchShop with
                            // a TypeToken; the field is reassigned to the parsed list.
                            searchShops = gson.fromJson(data, new TypeToken<List<SearchShop>>() {
                            }.getType());
                            mAdapter.setData(searchShops);
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                    // Runs for both the success code and any other code, so the grid is notified
                    // and the refresh state is closed either way.
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.refreshComplete();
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
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, error.getMessage());
                    }
                } else {
                    // A null error message here asks the user to refresh again; the dialog is
                    // cancelled in every branch.
                    T.showLong(context, "系统错误,请再次刷新");
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        queue.add(request);
    }


}
