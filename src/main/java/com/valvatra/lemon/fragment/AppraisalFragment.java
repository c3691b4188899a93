/*
 * Shows a shop's reviews and a summary of how many there are, using data already stored in the
 * ACache disk cache rather than a network request. initView builds the list adapter over the
 * shopcomment field, and initData fills that same list from the cached "shopcomment" JSON string.
 * The summary text doubles as state: onClick opens the full review screen only when the text is
 * not the "no reviews" text.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.AppraisalActivity;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.afinal.ACache;
import com.valvatra.lemon.bean.Shopcomment;
import com.valvatra.lemon.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class AppraisalFragment extends Fragment implements View.OnClickListener{
    private ListViewForScrollView listViewForScrollView;
    private ACache mCache;
    private RatingBar ratingBar;

    /**
     * Built over shopcomment, so later addAll calls on that list show up after
     * notifyDataSetChanged.
     */
    private CommonAdapter<Shopcomment> adapter;
    private List<Shopcomment> shopcomment = new ArrayList<Shopcomment>();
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
        mView = inflater.inflate(R.layout.fragment_appraisal, null);
        addmore = (TextView) mView.findViewById(R.id.addmore);
        addmore.setOnClickListener(this);
        listViewForScrollView = (ListViewForScrollView) mView.findViewById(R.id.list_scroll);
        adapter = new CommonAdapter<Shopcomment>(context,shopcomment,R.layout.apprails_item) {
            @Override
            public void convert(ViewHolder holder, Shopcomment shopcomment) {
                holder.setText(R.id.tv_comment,shopcomment.getComment());
                holder.setText(R.id.tv_username,shopcomment.getUsername());
                holder.setText(R.id.tv_time,"评论日期："+shopcomment.getTime());
                // This field is overwritten for each row bound, so it only ever refers to the most
                // recently bound row's rating bar.
                ratingBar=(RatingBar) holder.getConvertView().findViewById(R.id.ratingBars);
                // starlevel must be numeric text such as "4.5"; Float.valueOf throws
                // NumberFormatException otherwise.
                ratingBar.setRating(Float.valueOf(shopcomment.getStarlevel()));
            }
        };
        listViewForScrollView.setAdapter(adapter);
        initData();
    }

    private void initData() {
        mCache = ACache.get(context);
        String shopcomments = mCache.getAsString("shopcomment");
        Gson gson = new Gson();
        // Adds to the existing list instead of replacing it, keeping the adapter's reference
        // valid.
        shopcomment.addAll((List<Shopcomment>)gson.fromJson(shopcomments, new TypeToken<List<Shopcomment>>(){}.getType()));
        adapter.notifyDataSetChanged();
        String appraisal = mCache.getAsString("shopcommentcount");
        // A cached total count wins over the list size; e.g. 3 cached reviews with a cached count
        // of "27" shows 27, while no cached count and 3 reviews shows 3.
        if (appraisal==null){
            if (shopcomment.size()==0){
                addmore.setText("暂无评价");
            }else {
                addmore.setText("查看全部" + shopcomment.size() + "条评价");
            }
        }else {
            addmore.setText("查看全部" + appraisal + "条评价");
        }
    }

    @Override
    public void onClick(View v) {
        // The button text decides whether there is anything to open, so the empty-state string
        // here must match the one set in initData.
        if(!addmore.getText().toString().equals("暂无评价")){
            Intent intent = new Intent(getActivity(), AppraisalActivity.class);
            // The cached "shopid" is unboxed to int; a missing entry makes this cast throw.
            intent.putExtra("shopid", (int)mCache.getAsObject("shopid"));
            startActivity(intent);
        }
    }
}
