/*
 * Shows a shop's pre-purchase questions and answers from the ACache disk cache and lets a
 * signed-in user post a new question. initData reads the cached "shopconsults" JSON, then builds
 * the adapter over the list it yields; the count label works the same way as for reviews. A new
 * question is typed in DialogActivity, started for a result. onActivityResult then passes the text
 * to addAdvice, which posts it and shows the server's msg.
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
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.AdviceActivity;
import com.valvatra.lemon.activity.LoginActivity;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.afinal.ACache;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Answerlist;
import com.valvatra.lemon.bean.Shopconsult;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.DialogActivity;
import com.valvatra.lemon.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyingadviceFragment extends Fragment implements View.OnClickListener{
    private ListViewForScrollView listViewForScrollView;
    private ACache mCache;
    private Button addBtn;

    private CommonAdapter<Shopconsult> adapter;
    private List<Shopconsult> shopconsult = new ArrayList<Shopconsult>();
    private TextView addmore;

    private Context context;
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so the cache is read only on the first onCreateView.
        if(mView == null){
            initView(inflater);
        }
        return mView;
    }

    private void initView(LayoutInflater inflater) {
        context=getActivity();
        mView = inflater.inflate(R.layout.fragment_buyingadvice, null);
        addmore = (TextView) mView.findViewById(R.id.addmore);
        addmore.setOnClickListener(this);
        addBtn = (Button) mView.findViewById(R.id.btn_add);
        addBtn.setOnClickListener(this);
        listViewForScrollView = (ListViewForScrollView) mView.findViewById(R.id.list_scroll);
        initData();
    }

    private void initData() {
        mCache = ACache.get(context);
        String shopconsults = mCache.getAsString("shopconsults");
        Gson gson = new Gson();
        // This replaces the list object entirely, which is why the adapter is created here, after
        // the list, rather than in initView.
        shopconsult = gson.fromJson(shopconsults, new TypeToken<List<Shopconsult>>(){}.getType());
        adapter = new CommonAdapter<Shopconsult>(context,shopconsult,R.layout.buyingadvice_item) {
            @Override
            public void convert(ViewHolder holder, Shopconsult shopconsult) {
                holder.setText(R.id.tv_user,shopconsult.getUsername()+":");
                holder.setText(R.id.tv_question,shopconsult.getContent());
                holder.setText(R.id.tv_first_time,shopconsult.getTime());
                List<Answerlist> answerlist = shopconsult.getAnswerlist();
                // Only the first answer is shown per question; with no answers the row shows the
                // placeholder and clears the answer time.
                if (answerlist.size()!=0){
                    holder.setText(R.id.tv_answer,answerlist.get(0).getContent());
                    holder.setText(R.id.tv_time,answerlist.get(0).getTime());
                }else {
                    holder.setText(R.id.tv_answer,"暂无回复");
                    // The time is set even when empty so a reused row does not keep an earlier
                    // answer's time.
                    holder.setText(R.id.tv_time,"");
                }
            }
        };
        listViewForScrollView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        String buying = mCache.getAsString("shopconsultcount");
        // A cached "shopconsultcount" wins over the list size, as in the reviews tab; the
        // empty-state text is checked again in onClick.
        if (buying==null){
            if (shopconsult.size()==0){
                addmore.setText("暂无咨询");
            }else {
                addmore.setText("查看全部" + shopconsult.size() + "条咨询");
            }
        }else {
            addmore.setText("查看全部" + buying + "条咨询");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.addmore:
                if(!addmore.getText().toString().equals("暂无咨询")){
                    Intent intent = new Intent(getActivity(), AdviceActivity.class);
                    // The cached "shopid" is unboxed to int; a missing entry makes this cast
                    // throw.
                    intent.putExtra("shopid", (int)mCache.getAsObject("shopid"));
                    startActivity(intent);
                }
                break;
            case R.id.btn_add:
                // Posting needs a signed-in user because addAdvice sends MyApplication.user's id;
                // without one the user is sent to log in instead.
                if (MyApplication.user!=null){
                    Intent intent = new Intent(context, DialogActivity.class);
                    // Started from the fragment so the result comes back to this fragment's
                    // onActivityResult under request code 0.
                    startActivityForResult(intent,0);
                } else {
                    T.showShort(context, "请先登录...");
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    // 提交咨询
    private void addAdvice(String advice){
        // The same cached shop id used for navigation identifies the shop the question is posted
        // to.
        int shopid = (int)mCache.getAsObject("shopid");
        JSONObject json=new JSONObject();
        try {
            json.put("shopid",shopid);
            json.put("userid", MyApplication.user.getId());
            json.put("content",advice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("data",json.toString());
        JSONObject object=new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/ShopConsultInterface/SetShopConsult", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    int code=response.getInt("code");
                    String msg=response.getString("msg");
                    // Success and failure both just show the server's msg; the cached list on
                    // screen is not reloaded after posting.
                    switch (code){
                        case 1:
                            T.showShort(context,msg);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK carries a question; a cancelled dialog posts nothing.
        if (requestCode == 0){
            if (resultCode == DialogActivity.RESULT_OK){
                // The dialog must put its text under the "advice" extra; data is read without a
                // null check, so an OK result must come with an Intent.
                String advice = data.getStringExtra("advice");
                addAdvice(advice);
            }
        }
    }
}
