/*
 * Shows the details of one order. The order id arrives as the "orderid" Intent extra, and initData
 * posts it with the logged-in user's id to the order-detail endpoint. On success, that request
 * fills the header, the progress icons, the receiver, payment and discount views, and the product
 * list. Only then does it call initPostData with the id from the returned order, which loads
 * shipping records into a second list. Both adapters are built in initView before any request is
 * sent, because the response callbacks call setData on them.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.OrderDetailInfo;
import com.valvatra.lemon.bean.OrderdetailShop;
import com.valvatra.lemon.bean.PostInfo;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 */
public class OrderInfoDetailActivity extends Activity implements View.OnClickListener{
    private Context context;

    /**
     * Back arrow. It is the only view that registers this activity as its click listener, so
     * onClick only has to close the screen.
     */
    private ImageView back;

    private TextView ordercodeTv;
    private TextView orderstateTv;
    /**
     * Icons and captions for the pay, out, transport and complete steps. Depending on the order
     * state, initData swaps in other drawables and hides some captions; otherwise they keep their
     * layout state.
     */
    private ImageView payIv;
    private ImageView outIv;
    private ImageView transportIv;
    private ImageView completeIv;
    private TextView payTv;
    private TextView outtTv;
    private TextView transportTv;
    private TextView commletetTv;
    /**
     * Tracking-number label. It stays as laid out until the shipping adapter binds a row, which
     * makes it visible and fills it.
     */
    private TextView postcodeTv;

    private TextView unameTv;
    private TextView uaddressTv;
    private TextView uphoneTv;
    private TextView paywayTv;
    private TextView paytimeTv;
    private TextView paypriceTv;
    private TextView payrealpriceTv;

    /**
     * Discount lines. initData fills only the one that matches downtype; the others keep their
     * layout text.
     */
    private TextView integralTv;
    private TextView couponTv;
    private TextView giftcardTv;
    private TextView paymoneyTv;

    private ListViewForScrollView shoplist;
    private CommonAdapter<OrderdetailShop> shopCommonAdapter;
    /**
     * Reassigned for every product row that is bound, so it refers only to the image of the most
     * recently bound row.
     */
    private ImageView shopimg;

    /**
     * Order parsed from the detail response. It stays null until that response arrives with code
     * 1.
     */
    private OrderDetailInfo orderDetailInfos;

    private ListViewForScrollView postlist;
    private CommonAdapter<PostInfo> postInfoCommonAdapter;
    /**
     * Both lists start empty so the adapters can be built before any data exists. The response
     * handlers replace them with parsed lists and pass the new list to setData.
     */
    private List<PostInfo> postInfos = new ArrayList<>();

    private List<OrderdetailShop> shops = new ArrayList<>();

    /**
     * Paging values for the shipping request. This class never changes them, so each request asks
     * for page 1 with 10 records.
     */
    private int pageindex = 1;
    private int pagesize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView looks up views, or findViewById would return
        // null.
        setContentView(R.layout.activity_orderdetail);

        initView();

    }

    /**
     * Binds the views and builds both adapters, then starts loading. initData comes last because
     * its callbacks write to the views and adapters set up here.
     */
    private void initView(){
        context = this;

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        ordercodeTv = (TextView) findViewById(R.id.order_code);
        orderstateTv = (TextView) findViewById(R.id.order_state);
        payIv = (ImageView) findViewById(R.id.order_apply_state);
        outIv = (ImageView) findViewById(R.id.order_out_state);
        transportIv = (ImageView) findViewById(R.id.order_transport_state);
        completeIv = (ImageView) findViewById(R.id.order_complete_state);
        payTv = (TextView) findViewById(R.id.order_pay);
        outtTv = (TextView) findViewById(R.id.order_out_tv_t);
        transportTv = (TextView) findViewById(R.id.order_transport);
        commletetTv = (TextView) findViewById(R.id.order_complete_t);
        postcodeTv = (TextView) findViewById(R.id.postcode);

        unameTv = (TextView) findViewById(R.id.username);
        uaddressTv = (TextView) findViewById(R.id.useraddress);
        uphoneTv = (TextView) findViewById(R.id.userphone);
        paywayTv = (TextView) findViewById(R.id.pay_way);
        paypriceTv = (TextView) findViewById(R.id.pay_price);
        payrealpriceTv = (TextView) findViewById(R.id.pay_realprice);
        paytimeTv = (TextView) findViewById(R.id.pay_time);
        integralTv = (TextView) findViewById(R.id.integral);
        couponTv = (TextView)findViewById(R.id.coupon);
        giftcardTv = (TextView) findViewById(R.id.giftcard);
        paymoneyTv = (TextView) findViewById(R.id.pay_money);
        shoplist = (ListViewForScrollView) findViewById(R.id.shop_list);
        // Each product row shows the name, the line price and an image. The image URL is the
        // server's base address followed by the relative path from getShopimg.
        shopCommonAdapter = new CommonAdapter<OrderdetailShop>(context,shops,R.layout.ordershop_item) {
            @Override
            public void convert(ViewHolder holder, final OrderdetailShop orderdetailShop) {
                holder.setText(R.id.name,orderdetailShop.getShopname());
                holder.setText(R.id.price,"售价：¥"+orderdetailShop.getAllrealprice());
                shopimg = (ImageView) holder.getConvertView().findViewById(R.id.image);
                ImageLoader.getInstance().displayImage("http://203.0.113.10:128"+orderdetailShop.getShopimg(),shopimg);
                // orderdetailShop is final, so this listener captures this row's item. Tapping the
                // image opens ProductdetailsActivity with that item's id under "detailId".
                shopimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OrderInfoDetailActivity.this,ProductdetailsActivity.class);
                        intent.putExtra("detailId",orderdetailShop.getId());
                        startActivity(intent);
                    }
                });
            }
        };
        shoplist.setAdapter(shopCommonAdapter);
        postlist = (ListViewForScrollView) findViewById(R.id.shop_postinfo);
        // Each shipping row shows a record time and its text.
        postInfoCommonAdapter = new CommonAdapter<PostInfo>(context,postInfos,R.layout.postinfo_item) {
            @Override
            public void convert(ViewHolder holder, PostInfo postInfo) {
               holder.setText(R.id.post_time_info,postInfo.getRecordtime());
               holder.setText(R.id.post_detail_info,postInfo.getContent());
                // Every bound row sets the tracking label, so the label ends up showing the number
                // from whichever row was bound last.
                postcodeTv.setVisibility(View.VISIBLE);
                postcodeTv.setText(postInfo.getFmnumber());
            }
        };
        postlist.setAdapter(postInfoCommonAdapter);

        initData();

    }

    /**
     * Requests the order detail and, on success, fills the screen and triggers the shipping
     * request.
     */
    private void initData(){
        // If the extra is absent, this yields 0, and 0 is still sent to the server.
        int orderid = getIntent().getIntExtra("orderid",0);
        JSONObject json = new JSONObject();
        try {
            // Reads the id from MyApplication.user directly, so a user must already be stored
            // there when this screen opens.
            json.put("userid",MyApplication.user.getId());
            json.put("orderid",orderid);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The payload is turned into a string and sent as the single "data" field. The body is
        // therefore {"data":"{\"userid\":..,\"orderid\":..}"} rather than a nested object.
        Map<String,String> params = new HashMap<String,String >();
        params.put("data",json.toString());
        final JSONObject object = new JSONObject(params);
        final RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/OrderInterface/MyOrderDetail", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only code 1 counts as success. Any other code hands the server's msg to
                    // T.showShort and leaves the views unchanged.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code){
                        case 1:
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            orderDetailInfos = gson.fromJson(data,new TypeToken<OrderDetailInfo>(){}.getType());
                            ordercodeTv.setText("订单号："+orderDetailInfos.getOrdernumber());

                            // The state string picks a label and a set of step icons. A value
                            // other than 1 to 5 leaves the state label as laid out.
                            String orderstate = orderDetailInfos.getOrderstate();
                            // State 1: all four step icons get their alternate drawables and every
                            // caption is hidden.
                            if (orderstate.equals("1")){
                                orderstateTv.setText("待付款");
                                payIv.setImageResource(R.drawable.orderapplyb);
                                payTv.setVisibility(View.GONE);
                                outIv.setImageResource(R.drawable.outkub);
                                outtTv.setVisibility(View.GONE);
                                transportIv.setImageResource(R.drawable.transportb);
                                transportTv.setVisibility(View.GONE);
                                completeIv.setImageResource(R.drawable.completeb);
                                commletetTv.setVisibility(View.GONE);
                            }else if (orderstate.equals("2") || orderstate.equals("4")){
                                orderstateTv.setText("已取消");
                            }else if (orderstate.equals("3")){
                                orderstateTv.setText("已付款");
                                transportIv.setImageResource(R.drawable.transportb);
                                transportTv.setVisibility(View.GONE);
                                completeIv.setImageResource(R.drawable.completeb);
                                commletetTv.setVisibility(View.GONE);
                            }else if (orderstate.equals("5")){
                                orderstateTv.setText("已完成");
                            }

                            // The field now holds the list from the response. setData gives it to
                            // the adapter, and notifyDataSetChanged redraws the rows.
                            shops = orderDetailInfos.getShoplist();
                            shopCommonAdapter.setData(shops);
                            shopCommonAdapter.notifyDataSetChanged();

                            unameTv.setText("收货人："+orderDetailInfos.getUname());
                            uaddressTv.setText("地址："+orderDetailInfos.getUaddress());
                            uphoneTv.setText("手机号码："+orderDetailInfos.getUphone());
                            paytimeTv.setText("付款时间："+orderDetailInfos.getPaytime());
                            paypriceTv.setText("订单原价：¥"+orderDetailInfos.getSignprice());
                            payrealpriceTv.setText("订单售价：¥"+orderDetailInfos.getRealprice());
                            // Pay types 0 to 3 each map to a label; any other value leaves the
                            // payment-method text unchanged.
                            String paytype = orderDetailInfos.getPaytype();
                            if (paytype.equals("0")){
                                paywayTv.setText("付款方式： 未使用");
                            }else if(paytype.equals("1")){
                                paywayTv.setText("付款方式： 平台账户");
                            }else if (paytype.equals("2")){
                                paywayTv.setText("付款方式： 支付宝");
                            }else if (paytype.equals("3")){
                                paywayTv.setText("付款方式： 微信");
                            }
                            // downtype decides which discount line shows downmoney: 1, 2 and 3
                            // fill the first, second and third line in turn.
                            String downtype = orderDetailInfos.getDowntype();
                            if (downtype.equals("1")){
                                integralTv.setText("积分：¥"+orderDetailInfos.getDownmoney());
                            }else if (downtype.equals("2")){
                                couponTv.setText("优惠券：¥"+orderDetailInfos.getDownmoney());
                            }else if (downtype.equals("3")){
                                giftcardTv.setText("礼品卡：¥"+orderDetailInfos.getDownmoney());
                            }
                            // Both strings must parse as numbers. For example, realprice "99.90"
                            // and downmoney "10" give 89.9, which is printed as "89.90".
                            float realprice = Float.valueOf(orderDetailInfos.getRealprice());
                            float downmoney = Float.valueOf(orderDetailInfos.getDownmoney());
                            float paymoney = realprice - downmoney;
                            paymoneyTv.setText("支付金额：¥"+String.format("%.2f", paymoney));
                            // Shipping records are requested only at this point, after the order
                            // has been parsed. The request uses the id from the response, not the
                            // Intent extra.
                            initPostData(orderDetailInfos.getId());
                        break;
                        default:
                            T.showShort(context,msg);
                            break;
                    }
                }catch (JSONException e){
                    // A missing or mistyped key is only printed. Views set before that point keep
                    // their new values, and the rest stay unchanged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null message gets a generic retry text. A message containing "Network is
                // unreachable" gets a connection-failure text. Any other message is shown as is
                // through T.showLong.
                String volleyerror = error.getMessage();
                if (volleyerror!=null){
                    if (error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else{
                        T.showLong(context,error.getMessage());
                    }
                }else{
                    T.showLong(context,"系统错误,请再次刷新");
                }
            }
        });
        // Nothing is sent until the request is added to the shared queue held in
        // MyApplication.queue.
        queue.add(request);
    }

    /**
     * Loads the first page of shipping records for the given order id into the second list. It
     * uses the same "data" wrapping and the same error handling as initData.
     */
    private void initPostData(int id){
        JSONObject json = new JSONObject();
        try {
            json.put("orderid",id);
            json.put("pageindex",pageindex);
            json.put("pagesize",pagesize);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<String,String >();
        params.put("data",json.toString());
        final JSONObject object = new JSONObject(params);
        final RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/FastMailInterface/GetFastMail", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code){
                        case 1:
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            // The parsed list replaces the field and is passed to the adapter,
                            // whose convert also updates the tracking label for each row.
                            postInfos = gson.fromJson(data,new TypeToken<List<PostInfo>>(){}.getType());
                            postInfoCommonAdapter.setData(postInfos);
                            postInfoCommonAdapter.notifyDataSetChanged();
                            break;
                        default:
                            // On a non-1 code the shipping list stays empty, and the order details
                            // already shown are kept.
                            T.showShort(context,msg);
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String volleyerror = error.getMessage();
                if (volleyerror!=null){
                    if (error.getMessage().contains("Network is unreachable")){
                        T.showLong(context,"网络连接失败");
                    }else{
                        T.showLong(context,error.getMessage());
                    }
                }else{
                    T.showLong(context,"系统错误,请再次刷新");
                }
            }
        });
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
