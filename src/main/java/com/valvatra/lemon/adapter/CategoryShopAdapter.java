/*
 * Binds CategoryShop items to home_item cells in a RecyclerView, filling in the name, sold count,
 * price and a thumbnail. The shared ImageLoader loads the thumbnail from the server host plus the
 * item's image path. The adapter is the click listener of every cell. Each bind stores the item as
 * the cell's tag, which onClick casts back and hands to the registered listener, and stores the
 * position as the cart icon's tag. setData appends to the constructor's list and clearDatas
 * empties it; neither calls a notify method.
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
import com.valvatra.lemon.bean.CategoryShop;

import java.util.List;

public class CategoryShopAdapter extends RecyclerView.Adapter<CategoryShopAdapter.ViewHolder> implements View.OnClickListener {
    private List<CategoryShop> categoryShops;
    private Context context;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public CategoryShopAdapter(Context context, List<CategoryShop> categoryShops) {
        this.context = context;
        this.categoryShops = categoryShops;
    }

    public void setData(List<CategoryShop> categoryShops) {
        this.categoryShops.addAll(categoryShops);
    }

    public void clearDatas() {
        categoryShops.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(view);
        view.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Sold count and price are wrapped in fixed label text around the raw values from
        // getShopcount and getShoprealprice.
        viewHolder.mAllcount.setText("共销售：" + categoryShops.get(position).getShopcount() + "件");
        viewHolder.mShopname.setText(categoryShops.get(position).getShopname());
        viewHolder.mPrice.setText("限时特惠价：" + categoryShops.get(position).getShoprealprice() + "/盒");
        ImageLoader.getInstance().displayImage("http://203.0.113.10:128" + categoryShops.get(position).getShopsmallimg(), viewHolder.mShopsmallimg);
        // The cart icon holds the position while the whole row holds the item, so a handler on
        // either view can find its entry.
        viewHolder.addshopcar.setTag(position);
        viewHolder.itemView.setTag(categoryShops.get(position));
    }

    @Override
    public void onClick(View v) {
        // Without a registered listener the tap is ignored, and the tag is never read.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (CategoryShop) v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return categoryShops.size();
    }

    /**
     * Finds each child view once, when the cell is inflated, so onBindViewHolder only has to set
     * values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mShopname, mAllcount, mPrice, mTime;
        private ImageView mShopsmallimg;
        public ImageView addshopcar;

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
        void onItemClick(View view, CategoryShop data);
    }
}
