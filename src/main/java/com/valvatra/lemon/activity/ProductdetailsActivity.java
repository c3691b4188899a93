/*
 * Shows one product's details and sends every request the screen can make. onCreate binds the
 * views in initView, which ends by calling initData. initData posts the product id, plus the user
 * id when someone is logged in. On success it fills the text views, the follow box and the banner,
 * caches the long text fields in ACache and shows the first tab. The parsed detail object and the
 * product id are kept in fields that the buy request reads later, so buying does nothing until the
 * detail load has succeeded. Cart, follow, unfollow, order preview and share each build a small
 * JSON body, wrap it as a string under "data", post it through the shared Volley queue, and show
 * the server's message or an error toast.
 */
package com.valvatra.lemon.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.valvatra.lemon.R;
import com.valvatra.lemon.afinal.ACache;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.ProductBanner;
import com.valvatra.lemon.bean.ShareInfo;
import com.valvatra.lemon.fragment.AppraisalFragment;
import com.valvatra.lemon.fragment.BuyingadviceFragment;
import com.valvatra.lemon.fragment.ProductInfoFragment;
import com.valvatra.lemon.utils.NetworkImageHolderView;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product detail screen. It loads one product by the "detailId" extra and shows its banner, prices
 * and three tabs. It also posts cart, follow, order-preview and share requests.
 */
public class ProductdetailsActivity extends FragmentActivity implements View.OnClickListener {
    //声明控件
    private ConvenientBanner convenientBanner;//轮播图
    /**
     * Each tab fragment stays null until setSelect first shows its tab; after that it is reused by
     * hiding and showing, not recreated.
     */
    private ProductInfoFragment productInfo;//商品介绍fragment
    private BuyingadviceFragment buyingadvice;//选购建议fragment
    private AppraisalFragment appraisal;//评论fragment
    private Context context;
    /**
     * Cache obtained in initView; initData writes the product id and the long detail strings into
     * it.
     */
    private ACache mCache;
    /**
     * Quantity field, read as text by the add, remove, cart and buy paths; the first three treat
     * blank text as 1, while the buy path sends the trimmed text as it is.
     */
    private EditText numberEt;//商品数量
    private ImageView addIv,removeIv,shareIv;//添加、删除、分享按钮
    private Button addshopBtn, buyBtn;//购物车、购买
    private CheckBox followCb;//关注复选框
    private ImageButton back;
    private TextView titleName;//标题栏商品的名字
    /**
     * Product detail object from the last successful detail response, null until then; apply
     * returns without sending anything while it is null, and it supplies the name and prices sent
     * with the order preview.
     */
    private JSONObject data;
    /**
     * Product id from the "detailId" extra, 0 when the extra is absent; every request in this
     * class sends it as the product id.
     */
    private int detailId;

    private TextView producteName,productPrice,productRelprice,productCount,productinfoTv,buyingadviceTv,appraisalTv;
    private List<Fragment> mDatas;

    //对应ViewPager
    private FragmentPagerAdapter mAdapter;
    private ViewPager mViewPager;
    //轮播图
    private String[] images;//图片地址数组
    private List<String> networkImages;//图片地址集合
    /**
     * Starts empty and is replaced by the list Gson parses from the detail response's "shopimg"
     * string.
     */
    private List<ProductBanner> banners=new ArrayList<ProductBanner>();
    //实例shareInfo对象
    private ShareInfo shareInfo;
    //友盟分享
    UMImage image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as this and reused for dialogs, toasts and ACache.
        context = this;
        setContentView(R.layout.activity_productdetails);
        //加载控件
        initView();
    }

    /**
     * 加载控件
     */
    private void initView() {
        // The cache must exist before initData runs, because initData writes the product id into
        // it straight away.
        mCache = ACache.get(context);

        //后退按钮
        back = (ImageButton)findViewById(R.id.back);
        back.setOnClickListener(this);
        //关注按钮
        followCb = (CheckBox)findViewById(R.id.cb_follow);
        followCb.setOnClickListener(this);
        //分享
        shareIv = (ImageView) findViewById(R.id.iv_share);
        shareIv.setOnClickListener(this);
        //轮播图
        convenientBanner = (ConvenientBanner)findViewById(R.id.product_banner);
        numberEt = (EditText)findViewById(R.id.number);//数量
        numberEt.setSelection(numberEt.getText().length());//光标移到最后
        //数量添加删除
        addIv = (ImageView)findViewById(R.id.add);//添加
        addIv.setOnClickListener(this);
        removeIv = (ImageView)findViewById(R.id.remove);//删除
        removeIv.setOnClickListener(this);
        //添加到购物车
        addshopBtn = (Button)findViewById(R.id.add_shopcar);
        addshopBtn.setOnClickListener(this);
        //购买
        buyBtn = (Button)findViewById(R.id.buy);
        buyBtn.setOnClickListener(this);
        //标题栏商品名
        titleName = (TextView)findViewById(R.id.tv_product_name);
        //商品名字
        producteName = (TextView) findViewById(R.id.content_product_name);
        //原价
        productPrice = (TextView)findViewById(R.id.content_product_price);
        //特价
        productRelprice = (TextView)findViewById(R.id.content_product_relprice);
        //共销售
        productCount = (TextView)findViewById(R.id.content_product_count);
        //商品详情
        productinfoTv = (TextView)findViewById(R.id.tv_productinfo);
        productinfoTv.setOnClickListener(this);
        //选购建议
        buyingadviceTv = (TextView)findViewById(R.id.tv_buyingadvice);
        buyingadviceTv.setOnClickListener(this);
        //评论
        appraisalTv = (TextView)findViewById(R.id.tv_appraisal);
        appraisalTv.setOnClickListener(this);
        // Called last so that every view the response updates has already been looked up.
        initData();
    }


    /**
     * 切换商品介绍、选购建议、评论fragment
     */
    private void setSelect(int i) {
        //1.获取transaction
        FragmentManager manager = getSupportFragmentManager();
        // hideFragment commits its hides in its own transaction first, so this transaction only
        // has to add or show the chosen tab.
        FragmentTransaction transaction = manager.beginTransaction();
        //2.隐藏所有的fragment
        hideFragment();
        //3.切换到选中的fragment，如果为空则新建；不为空则显示
        switch (i) {
            // Example: a first tap on tab 2 hides the product info fragment already added and adds
            // a new AppraisalFragment; tapping tab 0 afterwards hides both and shows the existing
            // product info fragment without creating another. A value other than 0, 1 or 2 matches
            // no case, so only the hides take effect.
            case 0://商品介绍
                if (productInfo == null) {
                    productInfo = new ProductInfoFragment();
                    // Added into the shop_content container; the field keeps the instance so that
                    // later selections show it instead of adding a duplicate.
                    transaction.add(R.id.shop_content, productInfo);
                } else {
                    transaction.show(productInfo);
                }
                break;
            case 1://选购建议
                if (buyingadvice == null) {
                    buyingadvice = new BuyingadviceFragment();
                    transaction.add(R.id.shop_content, buyingadvice);
                } else {
                    transaction.show(buyingadvice);
                }
                break;
            case 2://评论
                if (appraisal == null) {
                    appraisal = new AppraisalFragment();
                    transaction.add(R.id.shop_content, appraisal);
                } else {
                    transaction.show(appraisal);
                }
                break;
        }

        //4.提交
        transaction.commit();
    }

    /**
     * Hides every fragment created so far and skips the null ones that were never added; with none
     * created, an empty transaction is still committed.
     */
    private void hideFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (productInfo != null) {
            transaction.hide(productInfo);
        }
        if (buyingadvice != null) {
            transaction.hide(buyingadvice);
        }
        if (appraisal != null) {
            transaction.hide(appraisal);
        }
        transaction.commit();
    }

    /**
     * Loads the product detail; it is called once, from initView. It shows a loading dialog, posts
     * the id, and on success fills the views and the cache; both the success and the error
     * listener cancel the dialog, including when parsing throws.
     */
    private void initData(){
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        //获取商品id
        detailId = getIntent().getIntExtra("detailId", 0);
        mCache.put("shopid", detailId);
        //获取json数据
        JSONObject json = new JSONObject();
        // With no user logged in only the product id is sent; with one, the user id goes too, and
        // the follow checkbox is later set from the response's "iscare" value.
        if (MyApplication.user==null){

            try {
                json.put("shopid", detailId);//商品id
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else {
            try {
                json.put("shopid", detailId);//商品id
                json.put("userid", MyApplication.user.getId());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        //封装json数据
        Map<String, String> params = new HashMap<String, String>();
        // The inner JSON is sent as a string under "data"; for example, product 12 and user 5 give
        // the body {"data":"{\"shopid\":12,\"userid\":5}"}.
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        // App-wide queue held by MyApplication; Volley delivers both listeners on the main thread,
        // so they can update views directly.
        RequestQueue queue = MyApplication.queue;
        // The response must be a JSON object carrying "code" and "msg"; if either is missing,
        // JSONException skips the tab setup and goes straight to the dialog cancel.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/Shopinterface/ShopDetail", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Code 1 means success; any other code shows the server's msg and leaves the
                    // views as they were.
                    int code = response.getInt("code");//服务器响应代码
                    String msg = response.getString("msg");//服务器响应消息
                    switch (code) {
                        case 1://请求成功
                            Gson gson = new Gson();
                            // Stored in the field so that apply can reuse the name and prices
                            // later.
                            data = response.getJSONObject("data");
                            titleName.setText(data.getString("shopname"));
                            producteName.setText(data.getString("shopname"));//商品名字
                            // Prices and the sales count are shown as the server's strings inside
                            // fixed text; for example, a signprice of "39.9" is displayed as
                            // "原价:39.9元/盒".
                            productPrice.setText("原价:"+data.getString("signprice")+"元/盒");//商品原价
                            productRelprice.setText("限时特惠:"+data.getString("realprice")+"元/盒");//限时特惠
                            productCount.setText("共销售:"+data.getString("sellcount")+"件");//共销售
                            // The follow state comes from the server on each load.
                            if (data.getBoolean("iscare")){

                                followCb.setChecked(true);
                            }else {

                                followCb.setChecked(false);
                            }
                            String shopimg = data.getString("shopimg");
                            // "shopimg" holds a JSON array encoded as a string; the anonymous
                            // TypeToken keeps the list's element type so that Gson builds
                            // ProductBanner objects.
                            banners = gson.fromJson(shopimg,new TypeToken<List<ProductBanner>>() {}.getType());
                            //加载轮播图
                            initBanner(banners);

                            //将请求到的商品详情、商品咨询、商品大家说放到缓存中；
                            mCache.put("shopdetail", data.getString("detail"));
                            // These strings are stored exactly as returned; nothing in this class
                            // reads these keys back.
                            mCache.put("shopconsults", data.getString("shopconsult"));
                            mCache.put("shopcomment", data.getString("shopcomment"));

                            mCache.put("shopconsultcount",data.getString("shopconsultcount"));
                            mCache.put("shopcommentcount",data.getString("shopcommentcount"));

                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                    // Runs for success and failure codes alike, so the first tab appears even when
                    // the server rejects the request; a JSONException thrown earlier in the try
                    // skips it.
                    setSelect(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after both paths through the try, so the dialog closes even when parsing
                // failed.
                if (dialog != null) {
                    //如果dialog不为null,则取消显示
                    dialog.cancel();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error rule shared by every request here: a null message gives a generic retry
                // toast, a message containing "Network is unreachable" gives a connection-failure
                // toast, and any other message is shown as it is.
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (error.getMessage().contains("Network is unreachable")) {
                        //判断是否为网络问题
                        T.showLong(context, "网络连接失败");
                    } else {
                        //非网络问题
                        T.showLong(context, error.getMessage());
                    }
                } else {
                    //其他问题，请再次刷新
                    T.showLong(context, "系统错误,请再次刷新");
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        //将request加入请求队列中，使其开始执行
        queue.add(request);
    }

    /**
     * 加载轮播图
     */
    private void initBanner(List<ProductBanner> banners) {
        // Each banner's shopimg is a path appended to the server base address; an empty list gives
        // an empty banner.
        images=new String[banners.size()];
        for (int i=0;i<banners.size();i++){
            images[i]="http://203.0.113.10:128"+banners.get(i).getShopimg();

        }
        networkImages = Arrays.asList(images);
        //设置指示器的样式和方向
        convenientBanner.setPageIndicator(new int[]{R.drawable.page_indicator, R.drawable.page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
        // The creator builds a NetworkImageHolderView for the pages, and networkImages supplies
        // the URLs they display.
        convenientBanner.setPages(
                new CBViewHolderCreator<NetworkImageHolderView>() {
                    @Override
                    public NetworkImageHolderView createHolder() {
                        return new NetworkImageHolderView();
                    }
                }, networkImages);

    }

    /**
     * 点击监听
     */
    @Override
    public void onClick(View v) {
        // One handler for every view registered in initView, chosen by view id.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add:
                // Blank text counts as 1 before the increment, so pressing add on a blank field
                // gives 2.
                if (numberEt.getText().toString().trim().equals("")){
                    numberEt.setText("1");
                }
                int addCount = Integer.valueOf(numberEt.getText().toString().trim());
                // Example: "4" becomes 5; no upper limit is applied.
                addCount = addCount + 1;
                numberEt.setText(String.valueOf(addCount));
                numberEt.setSelection(numberEt.getText().length());//光标移到最后
                break;
            case R.id.iv_share:
                // Share data is fetched fresh on each tap, and the share board opens only after
                // the response arrives.
                loadingShareinfo();

                break;
            case R.id.cb_follow:
                if (MyApplication.user!=null) {

                    // The CheckBox has already toggled when onClick runs, so isChecked is the
                    // state the user asked for: checked sends a follow, unchecked an unfollow.
                    if (followCb.isChecked()){
                        followCb.setChecked(true);
                        addFollow();
                    }else {
                        followCb.setChecked(false);
                        deleltFollow();
                    }
                }else {
                    // Without a login the box is forced back to unchecked and the login screen
                    // opens; no request is sent.
                    followCb.setChecked(false);
                    T.showShort(context,"登录后才能关注，请先登录");
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.tv_productinfo:
                // All three labels turn black first and then the chosen one turns green, so only
                // one label is highlighted.
                resetTextView();
                setSelect(0);
                productinfoTv.setTextColor(Color.GREEN);
                break;
            case R.id.tv_buyingadvice:
                resetTextView();
                setSelect(1);
                buyingadviceTv.setTextColor(Color.GREEN);
                break;
            case R.id.tv_appraisal:
                resetTextView();
                setSelect(2);
                appraisalTv.setTextColor(Color.GREEN);
                break;
            case R.id.remove:
                // Same blank-as-1 rule as the add button.
                if (numberEt.getText().toString().trim().equals("")){
                    numberEt.setText("1");
                }
                int removeCount = Integer.valueOf(numberEt.getText().toString().trim());
                // Clamps at 1: "3" gives 2, while "1", "0" and any negative entry give 1.
                if (removeCount>1){

                    removeCount = removeCount - 1;
                } else {
                    //数量最少为1
                    removeCount = 1;
                }
                numberEt.setText(String.valueOf(removeCount));
                numberEt.setSelection(numberEt.getText().length());//光标移到最后
                break;
            case R.id.add_shopcar:
                addCar();
                break;
            case R.id.buy:
                apply();
                break;
        }
    }

    /**
     * 立即购买链接网络
     */
    private void apply() {
        // The dialog is created up front but shown only after the login and detail checks pass, so
        // an early return leaves nothing on screen.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        //获取json对象
        JSONObject json = new JSONObject();
        //json数组
        JSONArray array = new JSONArray();
        //判断用户是否登录
        if(MyApplication.user != null) {
            // Returns silently until the detail load has succeeded, because the name and prices
            // come from data.
            if (data == null) {
                return;
            }
            dialog.show();
            try {
                //添加json数据
                json.put("Count", numberEt.getText().toString().trim());//数量
                json.put("ShopID", detailId);//商品id
                // Prices and name are copied from the loaded detail, so they match what the screen
                // showed.
                json.put("Price", data.getString("signprice"));//原价
                json.put("RealPrice", data.getString("realprice"));//特价
                json.put("ShopName",data.getString("shopname"));//商品名
                // The single product is wrapped in an array under "OrderShowShop", giving for
                // example {"UserID":5,"OrderShowShop":[{"Count":"2","ShopID":12,...}]}, which is
                // then string-wrapped under "data".
                array.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject object = new JSONObject();

            try {
                object.put("UserID",MyApplication.user.getId());
                object.put("OrderShowShop",array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //封装json数据
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", object.toString());
            JSONObject objectdata = new JSONObject(params);
            RequestQueue queue = MyApplication.queue;
            // If "code" or "msg" is missing, the catch skips the navigation, and the dialog is
            // still closed.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/OrderInterface/OrderShow", objectdata, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");//服务器响应代码
                        String msg = response.getString("msg");//服务器响应消息
                        switch (code) {
                            case 1://请求成功
                                // On success every summary field is copied into a Bundle as a
                                // string, except hasaddress, which stays boolean; the bundle
                                // travels to the order form as the "shops" extra.
                                JSONObject shops = response.getJSONObject("data");
                                //跳转界面,所有数据转换成字符串
                                Intent intent = new Intent(ProductdetailsActivity.this,OrderformActivity.class);
                                //bundle封装参数
                                Bundle bundle = new Bundle();
                                bundle.putString("score",shops.getString("score"));//可用积分
                                bundle.putString("vcount",shops.getString("vcount"));//可用代金券
                                bundle.putString("giftcardcount",shops.getString("giftcardcount"));//可用礼品卡
                                bundle.putString("count",shops.getString("count"));//总数量
                                bundle.putString("realprice",shops.getString("realprice"));//总价格
                                bundle.putString("price",shops.getString("price"));//总价格
                                bundle.putString("prefprice",shops.getString("prefprice"));//预计优惠

                                bundle.putString("shoplist",shops.getString("shoplist"));//商品详情
                                bundle.putBoolean("hasaddress",shops.getBoolean("hasaddress"));//是否有配送地址

                                bundle.putString("defaultaddress",shops.getString("defaultaddress"));//默认收货人地址

                                intent.putExtra("shops",bundle);
                                // Started for a result with request code 0; onActivityResult here
                                // only calls super.
                                startActivityForResult(intent,0);
                                break;
                            default:
                                T.showShort(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (dialog!=null){
                        //如果dialog不为null,则取消显示
                        dialog.cancel();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String volleyerror = error.getMessage();
                    if (volleyerror != null) {
                        if (error.getMessage().contains("Network is unreachable")){
                            //判断是否为网络问题
                            T.showLong(context,"网络连接失败");
                        }else {
                            //非网络问题
                            T.showLong(context,error.getMessage());
                        }

                    }else {
                        //其他问题，请再次刷新
                        T.showLong(context,"系统错误,请再次刷新");
                    }
                    if (dialog!=null){
                        dialog.cancel();
                    }
                }
            });
            //将request加入请求队列中，使其开始执行
            queue.add(request);
        }else {
            // Without a login a toast is shown and the login screen opens; no dialog appears.
            T.showShort(context, "请先登录...");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }


    /**
     * 添加到购物车
     */
    private void addCar() {
        //数量为空时按1计算
        if (numberEt.getText().toString().trim().equals("")){
            numberEt.setText("1");
        }
        // Parsed after the blank check, which runs even when no user is logged in, so the field
        // can be left showing 1.
        int count = Integer.valueOf(numberEt.getText().toString().trim());
        //获取json对象
        JSONObject json = new JSONObject();
        if(MyApplication.user != null){
            try {
                //添加json数据
                json.put("userid", MyApplication.user.getId());//用户id
                json.put("shopid", detailId);//商品id
                // Sent as a number; for example, count 3 of product 12 for user 5 gives
                // {"data":"{\"userid\":5,\"shopid\":12,\"count\":3}"}.
                json.put("count", count);//数量
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //封装json数据
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);
            RequestQueue queue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/ShoppingCartinterface/JoinShoppingCart", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");//服务器响应代码
                        String msg = response.getString("msg");//服务器响应消息
                        switch (code) {
                            // Success and failure both just show the server's msg; no view state
                            // changes.
                            case 1://请求成功
                                T.showShort(context, msg);
                                break;
                            default:
                                T.showShort(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String volleyerror = error.getMessage();
                    if (volleyerror != null) {
                        if (error.getMessage().contains("Network is unreachable")){
                            //判断是否为网络问题
                            T.showLong(context,"网络连接失败");
                        }else {
                            //非网络问题
                            T.showLong(context,error.getMessage());
                        }

                    }else {
                        //其他问题，请再次刷新
                        T.showLong(context,"系统错误,请再次刷新");
                    }
                }
            });
            //将request加入请求队列中，使其开始执行
            queue.add(request);
        }else {
            T.showShort(context, "请先登录...");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    //添加关注信息
    private void addFollow(){
        //获取json对象
        JSONObject json = new JSONObject();
        // Only called from the follow handler after its login check, so this else branch is a
        // second guard that opens the login screen without a toast.
        if(MyApplication.user != null){

            try {
                //添加json数据
                json.put("userid", MyApplication.user.getId());//用户id
                json.put("shopid", detailId);//商品id
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //封装json数据
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);
            RequestQueue queue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/MyCareInterface/SetShopCare", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");//服务器响应代码
                        String msg = response.getString("msg");//服务器响应消息
                        switch (code) {
                            // The server message is shown either way; the checkbox keeps the
                            // checked state set before the request.
                            case 1://请求成功
                                T.showShort(context, msg);
                                break;
                            default:
                                T.showShort(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String volleyerror = error.getMessage();
                    if (volleyerror != null) {
                        if (error.getMessage().contains("Network is unreachable")){
                            //判断是否为网络问题
                            T.showLong(context,"网络连接失败");
                        }else {
                            //非网络问题
                            T.showLong(context,error.getMessage());
                        }

                    }else {
                        //其他问题，请再次刷新
                        T.showLong(context,"系统错误,请再次刷新");
                    }
                }
            });
            //将request加入请求队列中，使其开始执行
            queue.add(request);
        }else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    //取消关注
    private void deleltFollow(){
        //获取json对象
        JSONObject json = new JSONObject();
        // Same body as addFollow, posted to the remove-follow interface; on success a fixed
        // cancel-follow text replaces the server message.
        if(MyApplication.user != null){
            try {
                //添加json数据
                json.put("userid", MyApplication.user.getId());//用户id
                json.put("shopid", detailId);//商品id
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //封装json数据
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", json.toString());
            JSONObject object = new JSONObject(params);
            RequestQueue queue = MyApplication.queue;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/MyCareInterface/DelMyCare", object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");//服务器响应代码
                        String msg = response.getString("msg");//服务器响应消息
                        switch (code) {
                            case 1://请求成功
                                T.showShort(context, "已取消关注");
                                break;
                            default:
                                T.showShort(context, msg);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String volleyerror = error.getMessage();
                    if (volleyerror != null) {
                        if (error.getMessage().contains("Network is unreachable")){
                            //判断是否为网络问题
                            T.showLong(context,"网络连接失败");
                        }else {
                            //非网络问题
                            T.showLong(context,error.getMessage());
                        }

                    }else {
                        //其他问题，请再次刷新
                        T.showLong(context,"系统错误,请再次刷新");
                    }
                }
            });
            //将request加入请求队列中，使其开始执行
            queue.add(request);
        }else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 重置标签文字颜色
     */
    private void resetTextView(){
        // Called before each tab switch to clear the previous tab's green highlight.
        productinfoTv.setTextColor(Color.BLACK);
        buyingadviceTv.setTextColor(Color.BLACK);
        appraisalTv.setTextColor(Color.BLACK);
    }
    //开始轮播
    @Override
    public void onResume() {
        super.onResume();
        //开始自动翻页
        convenientBanner.startTurning(5000);
    }

    //停止轮播
    @Override
    public void onPause() {
        super.onPause();
        //停止翻页
        convenientBanner.stopTurning();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the share text, image and link for the current product; it sends only the product
     * id, needs no login and shows no loading dialog.
     */
    private void loadingShareinfo(){
        //获取json对象
        JSONObject json = new JSONObject();
        try {
            //添加json数据
            json.put("shopid", detailId);//商品id
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //封装json数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/ShopInterface/ShopShare", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");//服务器响应代码
                    String msg = response.getString("msg");//服务器响应消息
                    switch (code) {
                        case 1://请求成功
                            //获取分享的数据
                            String data = response.getString("data");
                            shareInfo = new ShareInfo();
                            Gson gson = new Gson();
                            //gson将json转成ShareInfo对象
                           shareInfo  =  gson.fromJson(data,new TypeToken<ShareInfo>(){}.getType());
                            // Name, summary, image path and link are passed straight to the share
                            // board.
                            showPopup(shareInfo.getShopname(),shareInfo.getShopsummary(),shareInfo.getShopimg(),shareInfo.getLinkurl());
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String volleyerror = error.getMessage();
                if(volleyerror!=null){
                    if (error.getMessage().contains("Network is unreachable")){
                        //判断是否为网络问题
                        T.showLong(context,"网络连接失败");

                    }else {
                        //非网络问题
                        T.showLong(context,error.getMessage());
                    }

                }else {
                    //其他问题，请重试
                    T.showLong(context,"系统错误,请重试");
                }
            }
        });
        //将request加入请求队列中，使其开始执行
        queue.add(request);

    }

    /**
     * 分享
     */
    private void showPopup(String shopname, String shopsummary, String shopimg,String linkurl) {

        // The image path from the server is relative, so the server base address is put in front.
        image = new UMImage(ProductdetailsActivity.this, "http://203.0.113.10:128"+shopimg);//网络图片
        //分享出去的平台集合
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE};
        // open shows the share board; the outcome for the chosen platform comes back through
        // umShareListener.
        new ShareAction(ProductdetailsActivity.this).setDisplayList(displaylist)

                .withText(shopsummary)//内容
                .withTitle(shopname)//标题
                .withTargetUrl(linkurl)//网址
                .withMedia(image)
                .setListenerList(umShareListener)
                .open();

    }

    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {

        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {


            if (share_media == null) {
                if (snsPlatform.mKeyword.equals("11")) {
                    Toast.makeText(ProductdetailsActivity.this,"add button success",Toast.LENGTH_LONG).show();
                }
            } else {
                new ShareAction(ProductdetailsActivity.this).setPlatform(share_media).setCallback(umShareListener)
                        .withText("多平台分享")
                        .share();
            }
        }
    };

    /**
     * Reports each share outcome with a short toast; success also logs the platform, while error
     * and cancel only show the toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {

        @Override//分享成功的时候进行的一些操作和提示
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(ProductdetailsActivity.this, " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

            Toast.makeText(ProductdetailsActivity.this, " 分享失败啦", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

            Toast.makeText(ProductdetailsActivity.this, " 分享取消了", Toast.LENGTH_SHORT).show();

        }
    };



}
