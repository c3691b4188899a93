/*
 * Shows the logged-in user's shopping cart from a remote HTTP service and turns the checked rows
 * into an order preview. initView builds the swipe list and adapter once, then initData posts the
 * user id and a page request through the shared Volley queue and swaps the parsed rows into
 * shopCars. The fragment and its inner adapter read and write that same shopCars field, and each
 * adapter change fires sumObserver, which recomputes the payable total and discount from the
 * checked rows. Swipe-delete, the apply button, showing the fragment again and a RESULT_OK return
 * from the order screen each lead back to a fresh initData load.
 */
package com.valvatra.lemon.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.OrderformActivity;
import com.valvatra.lemon.afinal.ACache;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.ShopCar;
import com.valvatra.lemon.utils.DensityUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.CommonProgressDialog;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车
 */
public class ShoppingCarFragment extends Fragment implements View.OnClickListener {

    protected static final int SUCCESS = 0;
    protected static final int FAILED = 1;
    /**
     * Root view, built once in initView and returned again by later onCreateView calls.
     */
    private View mView;
    private Context context;
    private TextView realprice; // 应付金额
    private TextView discount; // 优惠
    private ShopCarAdapters shopCarAdapters; // 购物车适配器
    private ACache mAcache;
    private Button applyBtn;
    /**
     * Kept in a field, not a local, so the Volley callbacks started by getShopInfo can cancel it.
     */
    private CommonProgressDialog dialog;
    /**
     * Raw JSON text of the "data" member of the last successful cart response, before Gson parses
     * it.
     */
    private String data;
    private String shops;
    private SwipeMenuListView shopcarlist;
    private LinearLayout shopcarcontentLL;
    private RelativeLayout billingRL;
    /**
     * Sent with every load request; nothing in this class changes them, so each load asks for the
     * first page of at most 10 rows.
     */
    private int pageindex = 1;
    private int pagesize = 10;
    /**
     * Backing list shared by the fragment and ShopCarAdapters; initData replaces the object, and
     * the adapter reads this field on every call, so it always shows the current list.
     */
    private List<ShopCar> shopCars=new ArrayList<ShopCar>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A second onCreateView reuses the cached view, so the adapter, observer and first cart
        // load are not set up again.
        if (mView == null) {
            initView(inflater);
        }
        return mView;
    }

    private void initView(LayoutInflater inflater) {
        // Context is taken from the host activity here; toasts, dialogs and row inflation all use
        // it.
        context = getActivity();
        mAcache = ACache.get(context);
        mView = inflater.inflate(R.layout.fragment_shopcar, null);
        realprice = (TextView) mView.findViewById(R.id.realprice);
        discount = (TextView) mView.findViewById(R.id.discount);
        applyBtn = (Button) mView.findViewById(R.id.btn_apply);
        applyBtn.setOnClickListener(this);
        shopcarlist = (SwipeMenuListView) mView.findViewById(R.id.shoplists);
        shopcarcontentLL = (LinearLayout) mView.findViewById(R.id.shopcar_content);
        shopcarcontentLL.setOnClickListener(this);
        billingRL = (RelativeLayout) mView.findViewById(R.id.billing); // 结算
        shopCarAdapters = new ShopCarAdapters(context, shopCars);
        // Registered before any notifyDataSetChanged so the totals are already correct after the
        // first load.
        shopCarAdapters.registerDataSetObserver(sumObserver);
        shopcarlist.setAdapter(shopCarAdapters);

        // Called only after the adapter and billing views exist, because its response callback
        // notifies the adapter and toggles billingRL.
        initData();

        // Each row gets exactly one swipe item, so the click listener below only sees index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // 创建滑动选项
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xEC, 0x14, 0x15)));
                // 60dp is converted to pixels for the device density before it is given to the
                // menu item.
                deleteItem.setWidth(DensityUtils.dp2px(context, 60));
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(Color.rgb(0xFC, 0xFC, 0xFC));
                deleteItem.setTitleSize(18);
                menu.addMenuItem(deleteItem);
            }
        };

        shopcarlist.setMenuCreator(creator);
        shopcarlist.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                ShopCar shopCar = shopCars.get(position);
                switch (index) {
                    case 0: // 删除
                        // The row id must be read before the next line clears the list, or
                        // position would no longer index into it.
                        deletData(shopCars.get(position).getId());
                        // The list is emptied at once, so the rows vanish and the totals drop to
                        // zero; the reload started in the delete response refills it, and on a
                        // network error it stays empty until another reload.
                        shopCarAdapters.clearDatas();
                        shopCarAdapters.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });
    }
    /**
     * 删除购物车商品
     */

    private void deletData(int id) {
        // Final so the anonymous response and error listeners can cancel it.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        // The service takes the cart ids as one string field; a single id, such as 42, is sent as
        // "42".
        final String shopids = String.valueOf(id);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", MyApplication.user.getId());
            json.put("shopcartids", shopids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is a JSON object with one key "data" whose value is the inner JSON as text,
        // e.g. {"data":"{\"userid\":7,\"shopcartids\":\"42\"}"}.
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/ShoppingCartinterface/DelShopfromShoppingCart", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    // Success and failure both just show the server message; the reload below runs
                    // whatever the code is.
                    switch (code) {
                        case 1:
                            T.showShort(context, msg);
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Refills the list that the swipe handler cleared.
                initData();
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error message containing "Network is unreachable" becomes a fixed
                // connection-failed toast, any other message is shown as is, and a null message
                // gets a generic retry text.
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
     * Loads the cart and switches between the empty placeholder and the billing bar, or shows the
     * logged-out state when no user is set.
     */
    private void initData() {
        LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        JSONObject json = new JSONObject();
        // Without a user no request is built; the dialog shown above is cancelled straight away in
        // the else branch.
        if (MyApplication.user !=null){
            try {
                json.put("userid", MyApplication.user.getId());
                json.put("pageindex",pageindex);
                json.put("pagesize",pagesize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);
            RequestQueue queue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/ShoppingCartinterface/GetShopFromShoppingCart", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String msg = response.getString("msg");
                        switch (code) {
                            case 1:
                                Gson gson = new Gson();
                                data = response.getString("data");
                                // The field is replaced by a new list rather than refilled, so any
                                // earlier list object is dropped; the adapter reads the field and
                                // sees the new rows.
                                shopCars = gson.fromJson(data, new TypeToken<List<ShopCar>>() {
                                }.getType());
                                // This notify also runs sumObserver, so the totals match the new
                                // rows.
                                shopCarAdapters.notifyDataSetChanged();
                                // A non-empty cart shows the billing bar and hides the empty
                                // panel, and an empty one does the reverse; the list's own
                                // visibility is not touched here.
                                if (shopCars.size()!=0){
                                    shopcarcontentLL.setVisibility(View.GONE);
                                    billingRL.setVisibility(View.VISIBLE);
                                }else {
                                    shopcarcontentLL.setVisibility(View.VISIBLE);
                                    billingRL.setVisibility(View.GONE);
                                }
                                break;
                            default:
                                T.showShort(context, msg);
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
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
        }else{
            dialog.cancel();
            // List and billing bar are hidden; onHiddenChanged makes them visible again once a
            // user is set.
            shopcarlist.setVisibility(View.GONE);
            T.showShort(context,"你还未登录...");
            billingRL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the apply button has a case here; other registered views reach no action.
        switch (v.getId()) {
            case R.id.btn_apply:
                getShopInfo();// 去预览
                break;
        }
    }

    /**
     * Collects the checked rows, checks each against its stock, posts them for an order preview
     * and opens OrderformActivity with the result.
     */
    private void getShopInfo() {
        dialog = new CommonProgressDialog(context, "加载中");
        JSONArray array = new JSONArray();
        // j counts the checked rows and is also the next array index, so the array stays dense:
        // checked rows 0 and 2 go to indexes 0 and 1.
        int j = 0;
        for (int i = 0; i < shopCars.size(); i++) {
            JSONObject json = new JSONObject();
            boolean ischecbox = shopCars.get(i).ischecbox();
            try {
                if (ischecbox) {    // 选择购买的商品
                    // Count and stock arrive as strings and must hold integers; a
                    // NumberFormatException here is not caught by the JSONException handler.
                    int count = Integer.valueOf(shopCars.get(i).getCount());// 购买数量
                    int allcount = Integer.valueOf(shopCars.get(i).getShopcount());// 库存
                    int diffcount = allcount - count;
                    // Buying exactly the stock is allowed; count 3 with stock 2 gives -1, which
                    // shows a toast and returns before any request, even if other rows were valid.
                    if (diffcount >= 0) {
                        json.put("Count", count);
                        json.put("ShopID", shopCars.get(i).getShopid());
                        // Price carries the sign price and RealPrice the selling price, the same
                        // pair sumObserver uses for the discount.
                        json.put("Price", shopCars.get(i).getSsignprice());
                        json.put("RealPrice", shopCars.get(i).getSrealprice());
                        json.put("ShopName", shopCars.get(i).getSname());
                    } else {
                        T.showShort(context, shopCars.get(i).getSname() + "的库存不够，请重新选择数目");
                        dialog.cancel();
                        return;
                    }
                    array.put(j, json);
                    j++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // j is 0 when no row is checked, which leads to the prompt in the else branch.
        if (j > 0) {
            JSONObject object = new JSONObject();
            try {
                object.put("UserID", MyApplication.user.getId());
                object.put("OrderShowShop", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", object.toString());
            // The same "data" wrapping as the other requests: the order JSON is sent as a string
            // value.
            JSONObject objectdata = new JSONObject(params);
            RequestQueue queue = MyApplication.queue;
            JsonObjectRequest requst = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/OrderInterface/OrderShow", objectdata, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String msg = response.getString("msg");
                        switch (code) {
                            case 1:
                                // This local shadows the shops field; the fields read below come
                                // from the response's "data" object.
                                JSONObject shops = response.getJSONObject("data");
                                Intent intent = new Intent(getActivity(), OrderformActivity.class);
                                Bundle bundle = new Bundle();
                                // getString and getBoolean throw if a key is missing, which skips
                                // starting the activity and goes to the catch and the dialog
                                // cancel.
                                bundle.putString("score", shops.getString("score"));
                                bundle.putString("vcount", shops.getString("vcount"));
                                bundle.putString("giftcardcount", shops.getString("giftcardcount"));// 礼品卡
                                bundle.putString("count", shops.getString("count"));// 数量
                                bundle.putString("realprice", shops.getString("realprice"));// 实际价格
                                bundle.putString("price", shops.getString("price"));// 原来价格
                                bundle.putString("prefprice", shops.getString("prefprice"));// 优惠价格
                                bundle.putString("shoplist", shops.getString("shoplist"));
                                bundle.putBoolean("hasaddress", shops.getBoolean("hasaddress"));
                                bundle.putString("defaultaddress", shops.getString("defaultaddress"));
                                // The whole bundle travels as one extra named "shops".
                                intent.putExtra("shops", bundle);
                                // Request code 0 is the one onActivityResult checks before
                                // reloading the cart.
                                startActivityForResult(intent, 0);
                                break;
                            default:
                                T.showShort(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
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
            queue.add(requst);
        } else {
            T.showShort(context, "请选择要购买的商品");
            if (dialog != null) {
                dialog.cancel();
            }
            return;
        }
    }

    /**
     * Runs on every notifyDataSetChanged and recomputes both totals over the whole list; realprice
     * "8.5", signprice "10" and count "2" add 17.00 to the total and 3.00 to the discount.
     */
    private DataSetObserver sumObserver = new DataSetObserver() {
        public void onChanged() {
            super.onChanged();
            float sums = 0;
            float ds = 0;
            for (int i = 0; i < shopCars.size(); i++) {
                float sum = 0;
                float d = 0;
                // Unchecked rows add zero to both sums.
                if (shopCars.get(i).ischecbox()) {
                    sum = Float.valueOf(shopCars.get(i).getSrealprice())
                            * Integer.valueOf(shopCars.get(i).getCount());
                    d = (Float.valueOf(shopCars.get(i)
                            .getSsignprice()) - Float.valueOf(shopCars.get(i)
                            .getSrealprice()))
                            * Integer.valueOf(shopCars.get(i).getCount());
                }
                sums = sums + sum;
                ds = ds + d;
            }
            // Both totals are shown with two decimals.
            realprice.setText("应付总额：¥" + String.format("%.2f", sums));
            discount.setText("促销活动抵消：¥" + String.format("%.2f", ds));
        }

        public void onInvalidated() {
            super.onInvalidated();
        }
    };

    /**
     * Called when a fragment transaction shows or hides this fragment; only the showing case does
     * anything.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            if (MyApplication.user ==null){
                shopcarlist.setVisibility(View.GONE);
                billingRL.setVisibility(View.GONE);
                shopcarcontentLL.setVisibility(View.VISIBLE);
                T.showShort(context, "你还未登录...");
            }else {
                shopcarlist.setVisibility(View.VISIBLE);
                billingRL.setVisibility(View.VISIBLE);
                // Old rows are cleared first so they are not shown while the new request is
                // pending.
                shopCarAdapters.clearDatas();
                shopCarAdapters.notifyDataSetChanged();
                initData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code from getShopInfo; any other result leaves the cart as it is.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            shopCarAdapters.clearDatas();
            shopCarAdapters.notifyDataSetChanged();
            initData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the totals observer from the adapter when the fragment is destroyed.
        shopCarAdapters.unregisterDataSetObserver(sumObserver);
    }

    /**
     * Has no fields of its own: the constructor writes the fragment's context and shopCars, so
     * adapter and fragment work on the same list.
     */
    class ShopCarAdapters extends BaseAdapter {
        public ShopCarAdapters(Context contexts, List<ShopCar> shopCarss) {
            context = contexts;
            shopCars = shopCarss;
        }

        /**
         * Appends to whatever list shopCars points to at the moment.
         */
        public void setData(List<ShopCar> shopCarss) {
            shopCars.addAll(shopCarss);
        }

        /**
         * Clears the current list in place; a list that initData later assigns is a separate
         * object.
         */
        public void clearDatas() {
            shopCars.clear();
        }

        @Override
        public int getCount() {
            return shopCars.size();
        }

        @Override
        public Object getItem(int position) {
            return shopCars.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when none is recycled; recycled views carry their
            // holder in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.shopcar_item, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.shopcar_image);
                holder.cb = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.name = (TextView) convertView.findViewById(R.id.shopcar_name);
                holder.price = (TextView) convertView.findViewById(R.id.realprice);
                holder.number = (EditText) convertView.findViewById(R.id.number);
                holder.add = (ImageView) convertView.findViewById(R.id.add);
                holder.remove = (ImageView) convertView.findViewById(R.id.remove);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ShopCar shopCar = shopCars.get(position);
            holder.name.setText(shopCar.getSname());
            holder.price.setText("¥" + shopCar.getSrealprice() + "元");
            // The image path from the server is relative, so the server base address is put in
            // front of it.
            ImageLoader.getInstance().displayImage("http://203.0.113.56:128" + shopCar.getSshowimg(), holder.iv);
            holder.number.setText(shopCar.getCount());
            final boolean iscb = shopCars.get(position).ischecbox();
            holder.cb.setChecked(iscb);
            // Listeners are set again on every call because a recycled row may now stand for
            // another position; each one captures the current final position.
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Count "4" becomes "5"; the notify redraws the rows and sumObserver updates
                    // the totals.
                    int p_num = Integer.parseInt(shopCars.get(position).getCount());// 得到已输入的数量
                    p_num++;
                    shopCars.get(position).setCount("" + p_num);// 将值改变
                    shopCarAdapters.notifyDataSetChanged();
                }
            });
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p_num = Integer.parseInt(shopCars.get(position).getCount());
                    // The minus button never goes below 1: "3" becomes "2", and "1" is written
                    // back as "1".
                    if (p_num > 1) {
                        p_num--;
                        shopCars.get(position).setCount("" + p_num);
                        shopCarAdapters.notifyDataSetChanged();
                    } else if (p_num == 1) {
                        shopCars.get(position).setCount("1");
                        shopCarAdapters.notifyDataSetChanged();
                    }
                }
            });
            final CheckBox checkBox = holder.cb;
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the box, so isChecked is the new state; saving
                    // it in the row model lets getView restore it on recycled views and lets
                    // sumObserver include the row.
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(true);
                        shopCars.get(position).setIschecbox(true);
                        shopCarAdapters.notifyDataSetChanged();
                    } else {
                        checkBox.setChecked(false);
                        shopCars.get(position).setIschecbox(false);
                        shopCarAdapters.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds a row's child views so getView looks them up only once per inflated view.
         */
        private class ViewHolder {
            ImageView iv;
            CheckBox cb;
            TextView name, price;
            EditText number;
            ImageView add, remove;
        }
    }
}
