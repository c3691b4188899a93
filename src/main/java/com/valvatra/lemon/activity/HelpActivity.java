/*
 * Help center list with title search and pull-to-refresh paging. initData posts the search box
 * text together with pageindex and pagesize through the shared Volley queue, and Gson turns the
 * "data" array into Help objects for a CommonAdapter. Pull-down and the search button both clear
 * the adapter and reset to page 1 before loading; pull-up raises the page. Tapping an item opens a
 * detail screen with that item's title and content.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.bean.Help;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageView back;
    private EditText searchEt;
    private Button searchBtn;
    private PullToRefreshListView helpList;
    private CommonAdapter<Help> helpCommonAdapter;
    /**
     * Held as a field so both callbacks can close it; each initData call replaces it with a new
     * dialog.
     */
    private LoadingProgressDialog dialog;
    private int pageindex = 1;
    /**
     * Twenty items are requested per page.
     */
    private int pagesize = 20;

    private List<Help> helps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        initView();
    }

    private void initView() {
        context = this;
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        searchEt = (EditText) findViewById(R.id.search_et);
        searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);
        helpList = (PullToRefreshListView) findViewById(R.id.help_list);

        // Rows are numbered from the adapter position, e.g. position 0 shows "1." followed by the
        // content.
        helpCommonAdapter = new CommonAdapter<Help>(context, helps, R.layout.help_item) {
            @Override
            public void convert(ViewHolder holder, Help help) {
                int itemnumber = holder.getPosition()+1;
                holder.setText(R.id.help_content, itemnumber+"."+help.getContent());
            }
        };

        //下拉刷新上拉加载功能
        helpList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears the adapter and resets the page before the request, so the reload starts
                // from an empty list at page 1.
                helpCommonAdapter.clearDatas();
                pageindex = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Raises the page before initData reads it, e.g. from 1 to 2.
                pageindex++;
                initData();
            }
        });
        helpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, HelpdetailActivity.class);
                // The click position counts one leading row before the adapter items, so position
                // 1 maps to adapter item 0.
                intent.putExtra("title", helpCommonAdapter.getItem(position - 1).getTitle());
                intent.putExtra("content", helpCommonAdapter.getItem(position - 1).getContent());
                startActivity(intent);
            }
        });
        helpList.setAdapter(helpCommonAdapter);

        initData();
    }

    /**
     * The search box text is sent as the title filter with the current page, wrapped as a JSON
     * string under "data".
     */
    private void initData() {
        dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();

        String title = searchEt.getText().toString().trim();
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());
        JSONObject jsonObject = new JSONObject(params);//需要的提交参数是data,以json格式提交的

        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/HelpCenterInterface/HelpCenter",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            // The field is reassigned to the newly parsed page, which is then
                            // handed to the adapter through setData.
                            helps = gson.fromJson(data, new TypeToken<List<Help>>() {
                            }.getType());
                            helpCommonAdapter.setData(helps);//赋值adapter
                            helpCommonAdapter.notifyDataSetChanged();//刷新适配器
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                    // Ends the pull animation for both success and server-reported failure codes.
                    helpList.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (dialog != null)
                    dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String volleyerror = error.getMessage();
                if (volleyerror!=null){
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    }else{
                        T.showLong(context,error.getMessage());
                    }
                }else{
                    T.showLong(context,"系统错误,请再次刷新");
                }
                // The pull indicator is also stopped on network errors, so the list can be pulled
                // again.
                helpList.onRefreshComplete();
                if (dialog!=null){
                    dialog.cancel();
                }
            }
        });
        queue.add(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // A search works like a pull-down: it clears the list, returns to page 1 and loads
            // using the new search text.
            case R.id.search_btn:
                helpCommonAdapter.clearDatas();
                pageindex = 1;
                initData();
                break;
        }
    }
}
