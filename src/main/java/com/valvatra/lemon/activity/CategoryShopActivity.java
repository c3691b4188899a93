/*
 * Shows one shop category as a pull-to-refresh, two-column grid of shops, with a header image and
 * a title that both come from the server and from the launching Intent. initView wires the list,
 * its header, adapter and listeners, then makes the first call to initData. initData posts the
 * category id and the current page to the server through the app-wide Volley queue. The response
 * is parsed with Gson and handed to the adapter. Refresh and load-more only change the shared
 * pageindex field before calling initData again, so the page requested always depends on the order
 * of those calls.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CategoryShopAdapter;
import com.valvatra.lemon.bean.CategoryShop;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryShopActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageButton back;
    private TextView categoryname;

    /**
     * One-based page number sent with every request: reset to 1 on refresh, raised by one on
     * load-more, and read by initData when it builds the body.
     */
    private int pageindex = 1;
    private int pagesize = 10;
    /**
     * Starts empty and is given to the adapter at construction; the success handler later
     * reassigns this field to the freshly parsed list.
     */
    private List<CategoryShop> categoryShops = new ArrayList<>();

    private XRecyclerView mRecyclerView;
    private CategoryShopAdapter categoryShopAdapter;

    private ImageView categoryheadIv;//头部图片显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categoryshop);

        initView();
    }

    private void initView() {
        context = this;

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        categoryname = (TextView) findViewById(R.id.tv_categoryname);



        //设置下拉刷新UI
        mRecyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
        // Two shops per row; XRecyclerView draws the added header and the refresh and load-more
        // rows on top of this grid.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);//制定刷新回调的下拉视图
        mRecyclerView.setLaodingMoreProgressStyle(7);//指定加载中的下来视图
        mRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);//设置向下拉 动的图片资源

        //加载头部视图
        View header = LayoutInflater.from(context).inflate(R.layout.categoryshop_head, (ViewGroup) findViewById(android.R.id.content), false);
        categoryheadIv = (ImageView) header.findViewById(R.id.category_head);
        mRecyclerView.addHeaderView(header);

        categoryShopAdapter = new CategoryShopAdapter(this, categoryShops);
        mRecyclerView.setAdapter(categoryShopAdapter);

        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // pageindex must be reset before initData reads it, so that page 1 is requested.
                // Because the request is queued asynchronously, clearDatas runs before the
                // response arrives, and refreshComplete hides the pull indicator straight away
                // rather than when the data lands.
                pageindex = 1;
                initData();
                categoryShopAdapter.clearDatas();
                categoryShopAdapter.notifyDataSetChanged();
                mRecyclerView.refreshComplete();
            }

            @Override
            public void onLoadMore() {
                // After the first load this asks for page 2, then 3 and so on; the adapter refresh
                // and loadMoreComplete run immediately, not when the new page arrives.
                pageindex++;
                initData();
                categoryShopAdapter.notifyDataSetChanged();//保证视图及时更新传进来的数据
                mRecyclerView.loadMoreComplete();
            }
        });
        // Opens the product details screen, passing the tapped shop's id under the "detailId"
        // extra.
        categoryShopAdapter.setOnItemClickListener(new CategoryShopAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, CategoryShop categoryShopdata) {
                Intent intent = new Intent(context, ProductdetailsActivity.class);
                intent.putExtra("detailId", categoryShopdata.getId());
                startActivity(intent);
            }
        });

        // First load, with pageindex still at its initial 1.
        initData();
    }

    /**
     * Each call shows its own loading dialog, which is closed in whichever Volley callback runs.
     * It also re-reads the Intent extras, so the title is set again on every page load.
     */
    private void initData() {
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();

        Intent intent = getIntent();
        // Falls back to 0 when the launching Intent has no "typeid" extra.
        final int typeid = intent.getIntExtra("typeid", 0);
        String typename = intent.getStringExtra("typename");
        categoryname.setText(typename);

        JSONObject json = new JSONObject();
        try {
            json.put("typeid", typeid);
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());
        // The server expects the parameters as one JSON string under "data", e.g.
        // {"data":"{\"typeid\":3,\"pageindex\":1,\"pagesize\":10}"}, so the inner object is
        // serialized first and then wrapped.
        JSONObject jsonObject = new JSONObject(params);//需要的提交参数是data,以json格式提交的

        RequestQueue mQueue = MyApplication.queue;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/ShopTypeinterface/GetShopFromShopType",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only code 1 counts as success; any other code just shows the server's msg
                    // and leaves the list as it was.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            Gson gson = new Gson();

                            JSONObject data = response.getJSONObject("data");
                            //显示头部图片
                            String shoptypeimg = data.getString("shoptypeimg");
                            // The server returns a path, which is appended to the server root to
                            // form the URL that ImageLoader loads into the header.
                            ImageLoader.getInstance().displayImage("http://203.0.113.10:128" + shoptypeimg, categoryheadIv);

                            //模型列表显示
                            String shoplist = data.getString("shoplist");
                            // A TypeToken subclass is needed so that Gson keeps the List element
                            // type and builds CategoryShop objects rather than generic maps.
                            categoryShops= gson.fromJson(shoplist, new TypeToken<List<CategoryShop>>() {
                            }.getType());
                            categoryShopAdapter.setData(categoryShops);
                            categoryShopAdapter.notifyDataSetChanged();
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the dialog is closed even when a missing key
                // throws JSONException.
                if (dialog != null)
                    dialog.cancel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null message gives the generic retry text, a message containing "Network is
                // unreachable" gives the connection-failure text, and any other message is shown
                // as it stands.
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
                if (dialog != null)
                    dialog.cancel();
            }
        });
        mQueue.add(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener; it closes the screen.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
