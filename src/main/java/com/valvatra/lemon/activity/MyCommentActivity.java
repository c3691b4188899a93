/*
 * Lists the comments the signed-in user has left on products, with pull-down to reload from page
 * one and pull-up to request the next page. initView builds a CommonAdapter over comments, wires
 * pull-to-refresh callbacks that set pageindex before calling initData, and starts the first load.
 * initData posts the user id and paging values as a JSON string under the key data on the shared
 * Volley queue from MyApplication, then hands the parsed list to the adapter. On both success and
 * error it ends the refresh animation and cancels its loading dialog.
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
import android.widget.RatingBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.MyComment;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    /**
     * Holds the rating bar of whichever row convert filled most recently; each row sets its own
     * bar through this field.
     */
    private RatingBar ratingbar;
    private PullToRefreshListView commentlist;
    private CommonAdapter<MyComment> commentCommonAdapter;
    private List<MyComment> comments;
    private Context context;
    private LinearLayout labelContent;

    /**
     * Paging state changed by the refresh callbacks. Pull-down sets pageindex back to 1 and
     * pull-up adds one, so two pull-ups after the first load request page 3.
     */
    private int pageindex=1;
    private  int pagesize=10;


    public MyCommentActivity() {
        this.comments=new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initView();
    }

    private void initView() {
        this.context=this;
        this.back = (ImageButton) findViewById(R.id.back);
        this.back.setOnClickListener(this);
        this.labelContent = (LinearLayout) findViewById(R.id.label_content);
        this.commentlist = (PullToRefreshListView) findViewById(R.id.comment_list);

        // Fills one row from a comment. The star level arrives as text and Float.valueOf parses
        // it, so "4.5" becomes 4.5f; non-numeric text throws NumberFormatException.
        this.commentCommonAdapter=new CommonAdapter<MyComment>(context,comments,R.layout.comment_item) {
            @Override
            public void convert(ViewHolder holder, final MyComment myComment) {
                holder.setText(R.id.comment_name,myComment.getShopname());
                holder.setText(R.id.comment_content,myComment.getComment());
                holder.setText(R.id.comment_time,myComment.getTime());
                holder.setText(R.id.comment_price,"\u00a5"+myComment.getShoprealprice()+"\u5143");
                ImageView image= (ImageView) holder.getConvertView().findViewById(R.id.comment_image);
                ratingbar = (RatingBar) holder.getConvertView().findViewById(R.id.comment_ratingBar);
                ratingbar.setRating(Float.valueOf(myComment.getStarlevel()));
                ImageLoader.getInstance().displayImage("http://203.0.113.10:128"+myComment.getShopimg(), image);
                // Only the image, not the whole row, opens ProductdetailsActivity for the
                // commented product. myComment is final so this listener keeps the comment of its
                // own row.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context,ProductdetailsActivity.class);
                        intent.putExtra("detailId",Integer.valueOf(myComment.getShopid()));
                        startActivity(intent);
                    }
                });
            }
        };
        this.commentlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Calls clearDatas on the adapter before pageindex is reset and page 1 is
                // requested.
                commentCommonAdapter.clearDatas();
                pageindex=1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageindex++;
                initData();
            }
        });
        // BOTH enables the pull-down and pull-up gestures, so either callback above can fire.
        this.commentlist.setMode(PullToRefreshBase.Mode.BOTH);
        this.commentlist.setAdapter(commentCommonAdapter);
        initData();
    }

    /**
     * MyApplication.user must be set, because its id is read without a null check.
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
        JsonObjectRequest request= new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/ShopCommentInterface/MyShopCommentList", object,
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
                                    // Gson returns a new list. Reassigning comments keeps the
                                    // field in step with what the adapter receives.
                                    comments=gson.fromJson(data,new TypeToken<List<MyComment>>(){}.getType());
                                    // The placeholder is only ever hidden here, so it stays
                                    // visible while every load returns an empty page.
                                    if(comments.size()>0){
                                        labelContent.setVisibility(View.GONE);
                                    }
                                    commentCommonAdapter.setData(comments);
                                    commentCommonAdapter.notifyDataSetChanged();
                                    break;
                                default:
                                    T.showShort(context, msg);
                                    break;

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the parse attempt, so the pull gesture's refreshing state
                        // ends whatever the response code.
                        commentlist.onRefreshComplete();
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
                        // Also ends the refreshing state on failure; without this the pull
                        // indicator would stay active after a network error.
                        commentlist.onRefreshComplete();
                        if (dialog!=null){
                            dialog.cancel();
                        }
                    }
                });
        queue.add(request);
    }

    /**
     * Only the back button uses this listener, so any click closes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
}
