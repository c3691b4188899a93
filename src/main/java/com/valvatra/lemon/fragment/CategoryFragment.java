/*
 * Shows a category browser: a ListView of category names on the left and an XRecyclerView of
 * categories on the right, both filled by one paged request. initView wires the adapters and
 * listeners and calls initData once. initData posts pageindex and pagesize and, on success,
 * replaces both lists with the "leftlist" and "rightlist" arrays from the response. Refresh goes
 * back to page one, load-more advances the page, and tapping a right-hand item opens
 * CategoryShopActivity for that category.
 */
package com.valvatra.lemon.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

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
import com.valvatra.lemon.activity.CategoryShopActivity;
import com.valvatra.lemon.adapter.CategoryAdapter;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.bean.CategoryLeft;
import com.valvatra.lemon.bean.CategoryRight;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment implements View.OnClickListener{

    private Context context;

    /**
     * Cached root view, so layout, listeners and the first request are set up only on the first
     * onCreateView call.
     */
    private View mView;

    private EditText serchEdt;

    private ListView mlist;
    private XRecyclerView mRecyclerViewContent;
    private CommonAdapter<CategoryLeft> commonlist;
    private CategoryAdapter mAdapter;
    /**
     * Passed to the adapters at construction; each successful response clears them and then
     * assigns freshly parsed lists to these fields.
     */
    private List<CategoryLeft> categoryLefts=new ArrayList<CategoryLeft>();
    private List<CategoryRight> categoryRights=new ArrayList<CategoryRight>();
    /**
     * One-based page number: refresh sets it to 1 and each load-more adds one, so two load-mores
     * after a refresh request page 3.
     */
    private int pageindex=1;
    private int pagesize=10;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            initView(inflater);
        }
        return mView;
    }

    private void initView(LayoutInflater inflater){
        context = getActivity();
        mView = inflater.inflate(R.layout.fragment_category, null);
        serchEdt=(EditText)mView.findViewById(R.id.et_search);
        mlist=(ListView)mView.findViewById(R.id.category_list);
        mRecyclerViewContent=(XRecyclerView)mView.findViewById(R.id.category_content);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewContent.setLayoutManager(layoutManager);
        mRecyclerViewContent.setRefreshProgressStyle(22);
        mRecyclerViewContent.setLaodingMoreProgressStyle(7);
        mRecyclerViewContent.setArrowImageView(R.drawable.iconfont_downgrey);
        mAdapter = new CategoryAdapter(context,categoryRights);
        mRecyclerViewContent.setAdapter(mAdapter);

        mRecyclerViewContent.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // initData only queues the request, so the clears below run before its response
                // arrives; the response then refills both adapters.
                pageindex=1;
                initData();
                mAdapter.clearDatas();
                commonlist.clearDatas();
                mAdapter.notifyDataSetChanged();
                commonlist.notifyDataSetChanged();
                // The refresh indicator is stopped right away, without waiting for the response.
                mRecyclerViewContent.refreshComplete();
            }

            @Override
            public void onLoadMore() {
                // The response replaces both lists with the new page's items rather than appending
                // to what is shown.
                pageindex=pageindex+1;
                initData();
                commonlist.clearDatas();
                commonlist.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();
                mRecyclerViewContent.loadMoreComplete();
            }
        });

         // The loading listener above refers to commonlist, but it only runs after initView
         // returns, so this field is assigned by then.
         commonlist=new CommonAdapter<CategoryLeft>(context,categoryLefts,R.layout.category_left) {
             @Override
             public void convert(ViewHolder holder, CategoryLeft categoryLeft) {
                 // Each left row shows only the category's typename.
                 holder.setText(R.id.category_left_item,categoryLeft.getTypename());
             }
         };
        mlist.setAdapter(commonlist);

        mAdapter.setOnItemClickListener(new CategoryAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, CategoryRight categorydata) {
                Intent intent=new Intent(getActivity(),CategoryShopActivity.class);
                // The category's id and name travel as the "typeid" and "typename" extras.
                intent.putExtra("typeid",categorydata.getId());
                intent.putExtra("typename",categorydata.getTypename());
                startActivity(intent);
            }
        });

        initData();

    }

    private void initData(){
        // Declared final and local, so each request's handlers close the dialog that this call
        // opened.
        final LoadingProgressDialog dialog=new LoadingProgressDialog(context,"正在加载...", R.anim.loading_lemon);
        dialog.show();

        JSONObject json = new JSONObject();
        try {
            // No user id is sent here; the category query depends only on the paging values.
            json.put("pageindex",pageindex);
            json.put("pagesize",pagesize);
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
                "http://203.0.113.10:128/interface/ShopTypeinterface/ShopType",
                object,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject s) {
                        try {
                            int code = s.getInt("code");
                            String msg = s.getString("msg");
                            switch (code) {
                                case 1:
                                    // The current lists are emptied before parsing, and then both
                                    // fields point to the newly parsed lists.
                                    categoryRights.clear();
                                    categoryLefts.clear();
                                    Gson gson=new Gson();
                                    JSONObject data=s.getJSONObject("data");

                                    // getString on a nested array returns its JSON text, which
                                    // Gson then parses into typed beans.
                                    String leftlist=data.getString("leftlist");
                                    categoryLefts= gson.fromJson(leftlist,
                                            new TypeToken<List<CategoryLeft>>(){}.getType());

                                    String rightlist=data.getString("rightlist");
                                    categoryRights= gson.fromJson(rightlist,
                                            new TypeToken<List<CategoryRight>>(){}.getType());

                                    commonlist.setData(categoryLefts);
                                    commonlist.notifyDataSetChanged();

                                    mAdapter.setData(categoryRights);
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the try/catch, so a malformed response still closes the
                        // dialog.
                        if (dialog != null) {
                            dialog.cancel();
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

                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }
        );
        queue.add(request);
    }


    @Override
    public void onClick(View v) {
        // Every view id falls to the default branch, so clicks routed here have no effect.
        switch (v.getId()) {
            default:
                break;
        }
    }
}
