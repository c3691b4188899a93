/*
 * Renders a list of orders in a ListView, one row per order with a nested list of product lines.
 * getView recycles the row through its ViewHolder and turns the order state into a label and a set
 * of buttons. It then calls bindShops, which fills or trims the product lines inside the row. Both
 * row buttons carry the row position as their tag and route clicks through this adapter to the
 * ICallback. Each product's comment button uses commentListener instead, which reads the order id
 * and product from the ShopHolder stored as its tag. setData and clearDatas change the shared list
 * in place, so the caller must call notifyDataSetChanged afterwards.
 */
package com.valvatra.lemon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.NewCommentActivity;
import com.valvatra.lemon.bean.ApplyingShops;
import com.valvatra.lemon.bean.MyOrder;

import java.util.List;

/**
 * List adapter for the four order tabs. Each row shows one order with one line per product. The
 * two buttons change with the order state and go to the callback, which finds the row from the
 * button's tag:
 * <ul>
 * <li>"1" 待付款: apply = 付款, other = 取消订单</li>
 * <li>"3" 已付款: apply = 确认收货, other hidden</li>
 * <li>"5" 已完成: apply = 再次购买, other = 删除订单; each product has a 评价 button</li>
 * <li>"4" 已取消: apply = 删除订单, other hidden</li>
 * </ul>
 */
public class MyOrderAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String HOST = "http://203.0.113.10:128";

    private Context context;
    private List<MyOrder> myOrders;
    private ICallback mCallback;

    public MyOrderAdapter(Context context, List<MyOrder> myOrders, ICallback mCallback) {
        this.context = context;
        this.myOrders = myOrders;
        this.mCallback = mCallback;
    }

    /**
     * Appends to the list given to the constructor, which the caller may also hold, and does not
     * refresh the view.
     */
    public void setData(List<MyOrder> myOrders) {
        this.myOrders.addAll(myOrders);
    }

    public void clearDatas() {
        myOrders.clear();
    }

    @Override
    public int getCount() {
        return myOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return myOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row inflates the layout and caches its child views in the tag; a recycled row
        // takes them back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.myorder_item, parent, false);
            holder.ordernumber = (TextView) convertView.findViewById(R.id.order_number);
            holder.orderstate = (TextView) convertView.findViewById(R.id.order_state);
            holder.orderprice = (TextView) convertView.findViewById(R.id.order_price);
            holder.shops = (LinearLayout) convertView.findViewById(R.id.order_shops);
            holder.apply = (Button) convertView.findViewById(R.id.apply);
            holder.other = (Button) convertView.findViewById(R.id.other);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyOrder order = myOrders.get(position);
        // A null state becomes empty so that the string switch below does not throw; an empty
        // state gets no label and no buttons.
        String state = order.getOrderstate() == null ? "" : order.getOrderstate();
        holder.ordernumber.setText("订单号：" + order.getOrdernumber());
        holder.orderstate.setText(stateLabel(state));
        holder.orderprice.setText("合计：¥" + order.getRealprice());
        bindShops(holder.shops, order, "5".equals(state));

        // Every branch sets both buttons, because a recycled row keeps the text and visibility
        // left by the order it showed before. State "2" is labelled 已取消 but falls to default, so
        // such a row shows no buttons, unlike "4".
        switch (state) {
            case "1":
                showButton(holder.apply, "付款");
                showButton(holder.other, "取消订单");
                break;
            case "3":
                // TransportFragment confirms receipt whichever button is tapped, so one is enough.
                showButton(holder.apply, "确认收货");
                holder.other.setVisibility(View.GONE);
                break;
            case "5":
                showButton(holder.apply, "再次购买");
                showButton(holder.other, "删除订单");
                break;
            case "4":
                showButton(holder.apply, "删除订单");
                holder.other.setVisibility(View.GONE);
                break;
            default:
                holder.apply.setVisibility(View.GONE);
                holder.other.setVisibility(View.GONE);
                break;
        }
        // The tags are rewritten on every bind, because a recycled row may now show a different
        // position.
        holder.apply.setOnClickListener(this);
        holder.other.setOnClickListener(this);
        holder.apply.setTag(position);
        holder.other.setTag(position);
        return convertView;
    }

    /**
     * States "2" and "4" share one label; any unknown state gives an empty label.
     */
    private static String stateLabel(String state) {
        switch (state) {
            case "1":
                return "待付款";
            case "2":
            case "4":
                return "已取消";
            case "3":
                return "已付款";
            case "5":
                return "已完成";
            default:
                return "";
        }
    }

    private static void showButton(Button button, String label) {
        button.setText(label);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the product lines, reusing the lines already in the container. The 评价 buttons show
     * only for completed orders.
     */
    private void bindShops(LinearLayout container, MyOrder order, boolean canComment) {
        // Product line i reuses container child i if it exists, otherwise it inflates a line and
        // appends it; children beyond the product count are removed afterwards. For example, a
        // recycled row that held 3 lines, bound to an order with 1 product, reuses the first line
        // and removes the other 2. A null product list counts as empty, so all lines are removed.
        List<ApplyingShops> shops = order.getShoplist();
        int count = shops == null ? 0 : shops.size();
        for (int i = 0; i < count; i++) {
            ShopHolder shopHolder;
            if (i < container.getChildCount()) {
                shopHolder = (ShopHolder) container.getChildAt(i).getTag();
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.myorder_shop_item, container, false);
                shopHolder = new ShopHolder();
                shopHolder.image = (ImageView) view.findViewById(R.id.shop_image);
                shopHolder.name = (TextView) view.findViewById(R.id.shop_name);
                shopHolder.price = (TextView) view.findViewById(R.id.shop_price);
                shopHolder.count = (TextView) view.findViewById(R.id.shop_count);
                shopHolder.comment = (Button) view.findViewById(R.id.shop_comment);
                // The listener and the tag, which is the holder itself, are set only once, at
                // inflation; later binds change only the holder's fields.
                shopHolder.comment.setOnClickListener(commentListener);
                shopHolder.comment.setTag(shopHolder);
                view.setTag(shopHolder);
                container.addView(view);
            }
            ApplyingShops shop = shops.get(i);
            // The order id and product are stored on the holder so that the one shared comment
            // listener knows which product was tapped.
            shopHolder.orderId = order.getId();
            shopHolder.shop = shop;
            shopHolder.name.setText(shop.getName());
            shopHolder.price.setText("¥" + shop.getShoprealprice());
            shopHolder.count.setText("x" + shop.getCount());
            // The server gives a relative image path, so the host is put in front.
            ImageLoader.getInstance().displayImage(HOST + shop.getShopimg(), shopHolder.image);
            shopHolder.comment.setVisibility(canComment ? View.VISIBLE : View.GONE);
        }
        // With 3 children and a count of 1, this removes 2 views starting at index 1.
        if (container.getChildCount() > count) {
            container.removeViews(count, container.getChildCount() - count);
        }
    }

    /**
     * Opens the comment screen for the product of the tapped line.
     */
    private final View.OnClickListener commentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShopHolder shopHolder = (ShopHolder) v.getTag();
            ApplyingShops shop = shopHolder.shop;
            Intent intent = new Intent(context, NewCommentActivity.class);
            intent.putExtra("orderid", shopHolder.orderId);
            intent.putExtra("shopid", shop.getId());
            // A relative path; NewCommentActivity puts the host in front.
            intent.putExtra("shopimag", shop.getShopimg());
            intent.putExtra("shopname", shop.getName());
            intent.putExtra("shopprice", shop.getShoprealprice());
            // Starting an activity from a context that is not an Activity, such as the
            // application, needs the new-task flag.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    };

    @Override
    public void onClick(View v) {
        // Every row's apply and other buttons share this listener, and the view passed on carries
        // its row position as the tag.
        mCallback.click(v);
    }

    public interface ICallback {
        void click(View v);
    }

    private class ViewHolder {
        TextView ordernumber, orderstate, orderprice;
        LinearLayout shops;
        Button apply, other;
    }

    /**
     * Static because it needs no adapter state; it holds one product line's views plus the order
     * id and product last bound into it.
     */
    private static class ShopHolder {
        ImageView image;
        TextView name, price, count;
        Button comment;
        int orderId;
        ApplyingShops shop;
    }
}
