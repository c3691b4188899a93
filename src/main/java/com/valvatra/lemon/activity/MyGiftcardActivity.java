/*
 * Shows the signed-in user's gift cards in a pull-to-refresh list, loaded page by page from a
 * remote endpoint. initView binds each Giftcard to a row through an anonymous CommonAdapter,
 * registers the pull gestures and starts the first load. Every later load goes through initData,
 * driven by pull-down, by pull-up or by a RESULT_OK return from GiftcardsDialog. pageindex is
 * shared between these paths: pull-down and the dialog result reset it to 1, and pull-up
 * increments it before initData reads it. Each request shows its own loading dialog, which the
 * success and error listeners cancel.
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
import com.valvatra.lemon.bean.Giftcard;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.GiftcardsDialog;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGiftcardActivity extends Activity implements View.OnClickListener {
    private ImageButton back;
    private Context context;
    private LoadingProgressDialog dialog;
    private CommonAdapter<Giftcard> giftcardCommonAdapter;
    /**
     * Page size sent with every request.
     */
    private int pagesize = 10;
    /**
     * The page number starts at 1; two pull-ups after the first load make it 3.
     */
    private int pageindex = 1;
    /**
     * The adapter's starting list; onResponse replaces this field with each parsed page.
     */
    private List<Giftcard> giftcards = new ArrayList<>();
    private PullToRefreshListView giftcardlist;
    private RelativeLayout giftRl;
    private TextView useTv;
    private ImageView add;
    private LinearLayout labelContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftcard);
        initView();
    }
    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        add = (ImageView) findViewById(R.id.add);
        add.setOnClickListener(this);
        labelContent = (LinearLayout) findViewById(R.id.giftcard_content);
        giftcardlist = (PullToRefreshListView) findViewById(R.id.giftcard_list);
        giftcardCommonAdapter = new CommonAdapter<Giftcard>(context,giftcards,R.layout.giftcard_item) {
            @Override
            public void convert(ViewHolder holder, Giftcard giftcard) {
                holder.setText(R.id.gift_name,giftcard.getRemark());
                // The amount is wrapped in a currency prefix and suffix, so money 50 shows "¥50元".
                holder.setText(R.id.gift_money,"¥"+giftcard.getMoney()+"元");
                // The end time is shown after a fixed label.
                holder.setText(R.id.gift_time,"失效时间："+giftcard.getEndtime());
                // Looked up on every bind, so giftRl and useTv only ever refer to the last row
                // bound.
                giftRl = (RelativeLayout) holder.getConvertView().findViewById(R.id.gift_rl);
                // A state of true picks the use background; false picks used.
                if(giftcard.isState()){
                    giftRl.setBackgroundResource(R.drawable.use);
                }else{
                    giftRl.setBackgroundResource(R.drawable.used);
                }
                useTv = (TextView) holder.getConvertView().findViewById(R.id.gift_used);
                // Overdue cards hide the gift_used label; others show it.
                if(giftcard.isoverdue()){
                    useTv.setVisibility(View.GONE);
                }else{
                    useTv.setVisibility(View.VISIBLE);
                }
            }
        };
        giftcardlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears the adapter and goes back to page 1 before fetching, so a pull-down
                // always reloads from the start.
                giftcardCommonAdapter.clearDatas();
                pageindex = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The increment comes before initData, so the request asks for the following page.
                pageindex++;
                initData();
            }
        });
        // BOTH enables both callbacks registered above.
        giftcardlist.setMode(PullToRefreshBase.Mode.BOTH);
        giftcardlist.setAdapter(giftcardCommonAdapter);
        // The initial load uses pageindex 1.
        initData();
    }

    private void initData() {
        // A new dialog is made for each request and kept final for the listeners.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context,"正在加载...",R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        try {
            // User id and paging values form an inner JSON object.
            json.put("userid", MyApplication.user.getId());
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The inner JSON is sent as a string under a single "data" key, e.g.
        // {"data":"{\"userid\":…,\"pageindex\":1,\"pagesize\":10}"}.
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://203.0.113.10:128/interface/GiftCardInterface/MyGiftCardList", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Code 1 carries the card list as a JSON string in "data"; other codes pass
                    // msg to T.showShort. A missing key throws JSONException, which skips
                    // onRefreshComplete but not the dialog cancel.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            // The TypeToken keeps the element type, so Gson yields a
                            // List<Giftcard>.
                            giftcards = gson.fromJson(data,new TypeToken<List<Giftcard>>(){}.getType());
                            // An empty page neither hides the placeholder nor replaces the adapter
                            // data.
                            if(giftcards.size() > 0) {
                                labelContent.setVisibility(View.GONE);
                                giftcardCommonAdapter.setData(giftcards);
                            }
                            //有数据显示列表，无数据显示错误提示
                            giftcardCommonAdapter.notifyDataSetChanged();

                            break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                    // Ends the refresh indicator so another pull can begin.
                    giftcardlist.onRefreshComplete();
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
                // A null message gets a generic retry text, "Network is unreachable" gets a fixed
                // network-failure text, and any other message is shown unchanged.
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
                // Mirrors the success path: end the refresh, then close the dialog.
                giftcardlist.onRefreshComplete();
                if(dialog != null){
                    dialog.cancel();
                }
            }
        });
        queue.add(request);
    }


    @Override
    public void onClick(View v) {
        // Back closes the screen; add opens GiftcardsDialog with request code 0, which
        // onActivityResult checks for.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.add:
                Intent intent = new Intent(this,GiftcardsDialog.class);
                startActivityForResult(intent,0);
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK reloads; any other result leaves the list alone.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            pageindex = 1;
            giftcardCommonAdapter.clearDatas();
            // Notifying right after clearing empties the visible list before page 1 arrives.
            giftcardCommonAdapter.notifyDataSetChanged();
            initData();
        }
    }
}
