/*
 * Lists the purchase questions asked about one shop, taking the shop id from the launching
 * intent's "shopid" extra. Each row shows the asker, the question and its time, and, when there is
 * one, the first answer and its time. A single Volley POST fetches the first page of 20 items
 * under a loading dialog. A successful response replaces the adapter's data.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.bean.Answerlist;
import com.valvatra.lemon.bean.Shopconsult;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//购物咨询
public class AdviceActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageButton back;
    private ListView adviceLV;
    private List<Shopconsult> shopconsult = new ArrayList<>();
    private CommonAdapter<Shopconsult> adapter;//购买信息适配器
    /**
     * These are never changed, so only the first 20 questions are fetched.
     */
    private int pageindex = 1, pagesize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        initView();
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        adviceLV = (ListView) findViewById(R.id.advice_list);
        // Rows are bound through CommonAdapter's convert hook with the buyingadvice_item layout.
        adapter = new CommonAdapter<Shopconsult>(context, shopconsult, R.layout.buyingadvice_item) {
            @Override
            public void convert(ViewHolder holder, Shopconsult shopconsult) {
                holder.setText(R.id.tv_user, shopconsult.getUsername() + ":");
                holder.setText(R.id.tv_question, shopconsult.getContent());
                holder.setText(R.id.tv_first_time, shopconsult.getTime());
                List<Answerlist> answerlist = shopconsult.getAnswerlist();
                // Only the first reply is shown. An empty reply list shows a fixed placeholder and
                // blanks the time, so text from a reused row does not remain.
                if (answerlist.size() != 0) {
                    holder.setText(R.id.tv_answer, answerlist.get(0).getContent());
                    holder.setText(R.id.tv_time, answerlist.get(0).getTime());
                } else {
                    holder.setText(R.id.tv_answer, "暂无回复");
                    holder.setText(R.id.tv_time, "");
                }


            }
        };
        adviceLV.setAdapter(adapter);
        // This notify runs while the list is still empty; the rows appear after initData's
        // response calls setData.
        adapter.notifyDataSetChanged();
        initData();
    }

    private void initData() {
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        // Without the extra, shop id 0 is sent.
        int shopid=getIntent().getIntExtra("shopid",0);
        JSONObject json = new JSONObject();

        try {
            json.put("shopid",shopid);
            json.put("pageindex", pageindex);//页码
            json.put("pagesize", pagesize);//每页个数

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload is sent as a JSON string under "data", for example
        // {"data":"{\"shopid\":7,\"pageindex\":1,\"pagesize\":20}"}.
        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);

        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/ShopConsultInterface/GetShopConsultList", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            Gson gson = new Gson();
                            String data = response.getString("data");
                            // The field is replaced by the parsed list and passed to setData, so
                            // each load replaces the rows rather than adding to them.
                            shopconsult = gson.fromJson(data, new TypeToken<List<Shopconsult>>() {
                            }.getType());

                            adapter.setData(shopconsult);
                            adapter.notifyDataSetChanged();
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is reached after both success and a parse failure, so the dialog never
                // stays open after a response.
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null message gets a generic retry toast. An unreachable network gets a fixed
                // toast. Anything else shows the raw message.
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
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        queue.add(request);
    }

    /**
     * Only the back button registers this listener, so every click closes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

}
