/*
 * Binds CategoryRight items to category_item cells in a RecyclerView, showing only each item's
 * image. The shared ImageLoader loads it from the server host joined with the item's typeimg path.
 * The adapter itself is set as the click listener on every cell when the cell is created. Each
 * bind stores the item as the cell's tag, so onClick can pass that item to the registered
 * OnRecyclerViewItemClickListener. setData appends to the constructor's list without notifying the
 * RecyclerView.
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
import com.valvatra.lemon.bean.CategoryRight;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> implements View.OnClickListener {
    private List<CategoryRight> categoryRights;
    private Context context;
    public ArrayList<String> datas = null;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public CategoryAdapter(Context context, List<CategoryRight> categoryRights) {
        this.categoryRights = categoryRights;
        this.context = context;
    }

    public void setData(List<CategoryRight> categoryRights) {
        this.categoryRights.addAll(categoryRights);
    }

    public void clearDatas() {
        categoryRights.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(view);
        view.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // typeimg is appended straight after the host and port, so it has to begin with a path
        // separator.
        ImageLoader.getInstance().displayImage("http://203.0.113.10:128" + categoryRights.get(position).getTypeimg(), viewHolder.mImage);
        // The tag is set again on each bind, so a recycled cell reports the item it now shows.
        viewHolder.itemView.setTag(categoryRights.get(position));
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setOnItemClickListener is called are dropped.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (CategoryRight) v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return categoryRights.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImage;
        public TextView mTextView;

        public ViewHolder(View view) {
            super(view);
            mImage = (ImageView) view.findViewById(R.id.category_img);
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, CategoryRight data);
    }
}
