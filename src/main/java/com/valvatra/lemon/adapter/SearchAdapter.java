/*
 * Shows search results in a RecyclerView. onCreateViewHolder inflates a row and sets this adapter
 * as its click listener once. onBindViewHolder fills the row from the SearchShop at that position
 * and stores that item as the row's tag, which onClick passes to the registered listener. setData
 * and clearDatas change the list in place without notifying, so the caller must call
 * notifyDataSetChanged.
 */
package com.valvatra.lemon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.bean.SearchShop;

import java.util.List;

/**
 * Search results, reusing the home_item layout. A click reports the bound SearchShop.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> implements View.OnClickListener {
    private List<SearchShop> searchShops;
    private Context context;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public SearchAdapter(Context context, List<SearchShop> searchShops) {
        this.context = context;
        this.searchShops = searchShops;
    }

    /**
     * Appends to the list given to the constructor and keeps the existing results, so a new search
     * needs clearDatas first.
     */
    public void setData(List<SearchShop> searchShops) {
        this.searchShops.addAll(searchShops);
    }

    public void clearDatas() {
        searchShops.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(view);
        // The listener is attached once per created view; what it reports changes through the tag
        // set on each bind.
        view.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SearchShop searchShop = searchShops.get(position);
        // Sold count and real price are shown inside fixed label text, as on the other grids.
        viewHolder.mAllcount.setText("共销售：" + searchShop.getShopcount() + "件");
        viewHolder.mShopname.setText(searchShop.getShopname());
        viewHolder.mPrice.setText("限时特惠价：" + searchShop.getShoprealprice() + "/盒");
        // The server gives a relative path for the small image, so the host is put in front.
        ImageLoader.getInstance().displayImage("http://203.0.113.10:128" + searchShop.getShopsmallimg(), viewHolder.mShopsmallimg);
        // The cart icon is tagged with its row position.
        viewHolder.addshopcar.setTag(position);
        // The tag is overwritten on every bind, so a click on a recycled row reports the item it
        // shows now.
        viewHolder.itemView.setTag(searchShop);
    }

    @Override
    public void onClick(View v) {
        // Read at click time, so a listener set after setAdapter still gets the click.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (SearchShop) v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list, so changes to it show after a notify.
        return searchShops.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mShopname, mAllcount, mPrice;
        private ImageView mShopsmallimg;
        private ImageView addshopcar;

        public ViewHolder(View view) {
            super(view);
            mShopname = (TextView) view.findViewById(R.id.tv_name);
            mAllcount = (TextView) view.findViewById(R.id.tv_count);
            mShopsmallimg = (ImageView) view.findViewById(R.id.iv_image);
            mPrice = (TextView) view.findViewById(R.id.tv_msg);
            addshopcar = (ImageView) view.findViewById(R.id.iv_shop);
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, SearchShop data);
    }
}
