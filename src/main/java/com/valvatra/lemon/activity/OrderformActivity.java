/*
 * Confirms an order built by an earlier screen, then submits it. The launching intent's "shops"
 * Bundle fills the account, price, address and item-list views. The user picks one of two payment
 * checkboxes and may swap the address through AddressActivity. On commit, the items and the chosen
 * addressId are posted as JSON through the shared Volley queue. A reply with code 1 and cbaliapply
 * checked hands the order to AlipayUtils. The Bundle in data, the parsed shopedinfos and addressId
 * are shared by setup, submission and the address result, and initView must run before initData
 * because initData writes into the views it finds.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.adapter.CommonAdapter;
import com.valvatra.lemon.adapter.ViewHolder;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Defaultaddress;
import com.valvatra.lemon.bean.Orderinfo;
import com.valvatra.lemon.bean.Shopedinfo;
import com.valvatra.lemon.utils.AlipayUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderformActivity extends Activity implements View.OnClickListener{

    private ImageButton back;
    private Button commit;
    private TextView scordTv,vcountTv,giftcardcountTv,
            shopdiscountTv,shopmoneyTv,shoprelmoneyTv,shopsnumber,
            defaultaddressTv,detailaddressTv,usernameTv,phoneTv,label;
    private List<Orderinfo> orderinfos=new ArrayList<>();
    private List<Shopedinfo> shopedinfos=new ArrayList<>();
    private Orderinfo orderinfo;
    private Bundle data;
    private ListViewForScrollView shoplist;
    private CommonAdapter<Shopedinfo> commonAdapter;
    private RelativeLayout weixinapplyRl,aliapplyRl,shopcaraddressRl,addressRL;
    private CheckBox cbweixin,cbaliapply;
    private Context context;
    private Defaultaddress defaultaddresses;
    /**
     * Sent as MailingAddressID; it stays 0 when no default address came in the Bundle and none has
     * been picked, and a picked address missing its "addressid" extra also yields 0.
     */
    private int addressId=0;
    private boolean hasaddress;


    /**
     * setContentView has to come before initView, because every findViewById there resolves
     * against this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderform);
        initView();
    }
    
    private void initView() {
        context=this;
        back= (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        commit= (Button) findViewById(R.id.commit);
        commit.setOnClickListener(this);
        shopcaraddressRl= (RelativeLayout) findViewById(R.id.shopcar_address);
        shopcaraddressRl.setOnClickListener(this);
        //收货地址控件（以下两个控件为互斥）
        label= (TextView) findViewById(R.id.label_address);//点击改变地址后地址标签文字变为当前地址
        addressRL= (RelativeLayout) findViewById(R.id.Rl_address);//默认地址显示控件
        defaultaddressTv= (TextView) findViewById(R.id.defaultaddress);//无默认地址时显示控件
        detailaddressTv= (TextView) findViewById(R.id.tv_details_address);//显示详细地址
        usernameTv= (TextView) findViewById(R.id.tv_username_address);//显示联系人
        phoneTv= (TextView) findViewById(R.id.tv_phone_address);//显示联系电话
        //账户信息区域控件
        scordTv= (TextView) findViewById(R.id.score);//显示账户积分数量
        vcountTv= (TextView) findViewById(R.id.vcount);//显示账户V卡数量
        giftcardcountTv= (TextView) findViewById(R.id.giftcardcount);//显示账户礼品卡金额
        //支付方式区域控件
        shopdiscountTv= (TextView) findViewById(R.id.shop_discount_money_number);//显示优惠金额
        shopmoneyTv= (TextView) findViewById(R.id.shop_money_number);//显示总价数量
        shoprelmoneyTv= (TextView) findViewById(R.id.money_number);//显示实付金额
        aliapplyRl= (RelativeLayout) findViewById(R.id.zhifubao_apply);//选择支付宝支付布局
        aliapplyRl.setOnClickListener(this);
        weixinapplyRl= (RelativeLayout) findViewById(R.id.weixin_apply);//选择微信支付布局
        weixinapplyRl.setOnClickListener(this);
        cbweixin= (CheckBox) findViewById(R.id.checkbox);//微信支付选择项
        cbaliapply= (CheckBox) findViewById(R.id.checkbox2);//支付宝支付选择项

        shopsnumber= (TextView) findViewById(R.id.shop_count_number);//显示商品件数
        shoplist= (ListViewForScrollView) findViewById(R.id.shoporderlist);//显示已选商品信息
        Intent intent=getIntent();
        // Setting the result here means the caller gets RESULT_OK with the launching intent
        // however this screen closes, including through the back button.
        setResult(RESULT_OK, intent);
        // Every later read in initData and commit assumes this Bundle exists and carries the keys
        // they ask for.
        data=intent.getBundleExtra("shops");
        initData();
    }

    /**
     * Amounts stay as the strings the Bundle holds and are only wrapped in currency text, so a
     * price of "12.5" is shown as "¥ 12.5元" with no reformatting.
     */
    private void initData() {
        Gson gson=new Gson();
        //账户信息区域显示
        giftcardcountTv.setText("现存¥"+ data.getString("giftcardcount")+"元");
        scordTv.setText("现存"+data.getString("score")+"分，可用"+data.getString("score")+"分");
        vcountTv.setText("现存"+data.getString("vcount")+"张");
        //支付方式区域显示金额数量
        shopdiscountTv.setText("¥ "+data.getString("prefprice")+"元");
        shopmoneyTv.setText("¥ "+data.getString("price")+"元");
        shoprelmoneyTv.setText("¥ "+data.getString("realprice")+"元");
        //总商品数量
        shopsnumber.setText("共"+data.getString("count")+"件商品");
        //商品列表
        shopedinfos=gson.fromJson(data.getString("shoplist"),new TypeToken<List<Shopedinfo>>(){}.getType());
        //是否有默认地址
        hasaddress= data.getBoolean("hasaddress");
        // With no default address the detail block is hidden and addressId keeps its initial 0;
        // otherwise the parsed Defaultaddress supplies both the shown text and the id.
        if (hasaddress) {
            defaultaddresses=gson.fromJson(data.getString("defaultaddress"),new TypeToken<Defaultaddress>(){}.getType());
            label.setText("默认地址");
            defaultaddressTv.setVisibility(View.GONE);
            detailaddressTv.setText(defaultaddresses.getUarea() + defaultaddresses.getUaddress());
            usernameTv.setText(defaultaddresses.getUname());
            phoneTv.setText(defaultaddresses.getUphone());
            addressId=defaultaddresses.getId();
        }else{
            //显示无默认地址提示，隐藏地址信息
            defaultaddressTv.setText("你还未创建订单地址");
            addressRL.setVisibility(View.GONE);
        }
        //填充已选商品列表
        commonAdapter = new CommonAdapter<Shopedinfo>(context,shopedinfos,R.layout.shopedinf_item) {
            @Override
            public void convert(ViewHolder holder, Shopedinfo shopedinfo) {
                // Adapter positions start at 0, so adding 1 numbers the first row "1、name", the
                // second "2、name" and so on.
                int i=holder.getPosition()+1;
                holder.setText(R.id.shopedinfo,i+"、"+shopedinfo.getShopname());
                holder.setText(R.id.shopedprice,"¥"+shopedinfo.getPrice()+"元");
                holder.setText(R.id.shopedcount,"*"+shopedinfo.getCount());
            }
        };
        // The adapter holds the list parsed above, so shopedinfos must not be reassigned later or
        // the shown rows and the submitted items would differ.
        shoplist.setAdapter(commonAdapter);
        commonAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            // The result is set again before submitting; commit may finish the activity from its
            // network callback.
            case R.id.commit:
                Intent intent=getIntent();
                setResult(RESULT_OK, intent);
                commit();
                break;
            case R.id.shopcar_address:
                // Request code 0 is the value onActivityResult checks before reading the chosen
                // address.
                Intent address=new Intent(OrderformActivity.this,AddressActivity.class);
                startActivityForResult(address, 0);
                break;
            // Clicking a row toggles its own checkbox, and checking one clears the other, so at
            // most one payment type is ever selected; clicking a checked row leaves none selected.
            case R.id.weixin_apply:
                if (cbweixin.isChecked()){
                    cbweixin.setChecked(false);
                }else{
                    cbweixin.setChecked(true);
                    cbaliapply.setChecked(false);
                }
                break;
            case R.id.zhifubao_apply:
                if (cbaliapply.isChecked()){
                    cbaliapply.setChecked(false);
                }else{
                    cbaliapply.setChecked(true);
                    cbweixin.setChecked(false);
                }
                break;
        }
    }

    /**
     * Builds the order body and queues it; nothing is sent when neither payment checkbox is
     * checked.
     */
    private void commit() {
        int paytype=0;
        // cbaliapply is tested first, so it maps to PayType 2 and cbweixin to 3; with neither
        // checked the method stops after T.showShort.
        if (cbaliapply.isChecked()){
            paytype=2;
        }else if (cbweixin.isChecked()){
            paytype=3;
        }else{
            T.showShort(context,"请选择支付方式");
            return;
        }
        JSONObject json=new JSONObject();
        JSONArray array=new JSONArray();
        // One entry per selected item in list order; a JSONException skips only that item's array
        // slot.
        for (int i=0;i<shopedinfos.size();i++){
            JSONObject jsonobject=new JSONObject();
            try {
                jsonobject.put("ShopID",shopedinfos.get(i).getId());
                jsonobject.put("Count",shopedinfos.get(i).getCount());
                jsonobject.put("Price",shopedinfos.get(i).getPrice());
                jsonobject.put("RealPrice",shopedinfos.get(i).getRealprice());
                array.put(i,jsonobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            json.put("UserID",MyApplication.user.getId());
            // Order totals go out as the Bundle's strings, while per-item values come from the
            // Shopedinfo getters.
            json.put("Price",data.getString("price"));
            json.put("RealPrice",data.getString("realprice"));
            json.put("Remark","");
            json.put("MailingAddressID",addressId);
            json.put("DownType",0);
            json.put("DownMoney",0);
            json.put("PayType",paytype);
            json.put("DownScore",0);
            json.put("DownIdentity",0);
            json.put("AppShopList",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The order object is turned into a string and wrapped under one "data" key, so the body
        // looks like {"data":"{\"UserID\":...}"} rather than a nested object.
        Map<String,String> params=new HashMap<String,String>();
        params.put("data",json.toString());
        JSONObject object=new JSONObject(params);
        // Uses the queue held by MyApplication, so the request lives beyond this method and its
        // callbacks run later on the main thread.
        RequestQueue queue= MyApplication.queue;
        JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, "http://203.0.113.56:128/interface/OrderInterface/CreateOrder", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Only code 1 proceeds to payment; any other code shows the server's
                            // msg text and leaves the screen open.
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            switch (code) {
                                case 1:
                                    //调用支付宝支付
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String orderdesc = data.getString("orderdesc");
                                    String orderNumber = data.getString("orderNumber");
                                    String orderpaymoney = data.getString("orderpaymoney");
                                    // The checkboxes are read again at reply time, so a choice
                                    // changed while the request was in flight decides which branch
                                    // runs.
                                    if (cbaliapply.isChecked()) {
                                        AlipayUtils alipayUtils = new AlipayUtils(OrderformActivity.this);
                                        String applys = alipayUtils.apply(orderdesc, orderNumber, orderpaymoney);
                                        // The screen closes only when AlipayUtils.apply returns a
                                        // non-empty string; an empty result keeps the order form
                                        // open.
                                        if (applys.length() > 0) {
                                            finish();
                                        }
                                    }
                                    //调用微信支付
                                    else if (cbweixin.isChecked()) {
                                        T.showShort(context, "微信支付");
                                    } else {
                                        T.showShort(context, "请选择支付方式");
                                    }
                                    break;
                                default:
                                    T.showShort(context, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A null message falls through to a generic retry text; a message
                        // containing "Network is unreachable" is replaced by a connection-failure
                        // text, and any other message is shown as is.
                        String volleyerror=volleyError.getMessage();
                        if(volleyerror!=null){
                            if (volleyError.getMessage().contains("Network is unreachable")){
                                T.showLong(context,"网络连接失败");
                            }else{
                                T.showLong(context,volleyError.getMessage());
                            }
                        }else{
                            T.showLong(context,"系统错误,请再次刷新");
                        }
                    }
                });
        queue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes or a non-OK result leave the current address and
        // addressId unchanged.
        if (requestCode==0&&resultCode==RESULT_OK){

            String aDefault=data.getStringExtra("default");
            // Made visible because it was hidden in initData when no default address came in.
            addressRL.setVisibility(View.VISIBLE);
            // The "default" extra is compared as a string; "false" labels the pick as the current
            // address, and any other value labels it as the default. Both branches copy the same
            // id and text fields.
            if (aDefault.equals("false")){
                label.setText("当前地址");
                addressId=data.getIntExtra("addressid",0);
                defaultaddressTv.setVisibility(View.GONE);
                detailaddressTv.setText(data.getStringExtra("detailaddress"));
                usernameTv.setText(data.getStringExtra("username"));
                phoneTv.setText(data.getStringExtra("phone"));
            }else{
                addressId=data.getIntExtra("addressid",0);
                label.setText("默认地址");
                defaultaddressTv.setVisibility(View.GONE);
                detailaddressTv.setText(data.getStringExtra("detailaddress"));
                usernameTv.setText(data.getStringExtra("username"));
                phoneTv.setText(data.getStringExtra("phone"));
            }
        }

    }
}
