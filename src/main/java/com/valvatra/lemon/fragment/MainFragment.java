/*
 * Shows a home screen as a two-column list of shop items under a header that holds an auto-turning
 * image banner and a single banner image. Data comes from one POST request per page, queued on the
 * shared Volley queue. A successful reply fills the list and header and is written to a disk
 * cache, which is read back only when the device is offline. Pull-to-refresh restarts from page 1
 * and load-more asks for the next page. Item taps open product details, and the banner starts
 * turning on resume and stops on pause.
 */
package com.valvatra.lemon.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.activity.MyMessageActivity;
import com.valvatra.lemon.activity.ProductdetailsActivity;
import com.valvatra.lemon.activity.SearchActivity;
import com.valvatra.lemon.adapter.HomeAdapter;
import com.valvatra.lemon.afinal.ACache;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.bean.Banner;
import com.valvatra.lemon.bean.HotShop;
import com.valvatra.lemon.bean.TopList;
import com.valvatra.lemon.utils.NetUtils;
import com.valvatra.lemon.utils.NetworkImageHolderView;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.LoadingProgressDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnClickListener {

    private View mView;
    private Button serchEdt;
    private Fragment mSerchFragment;
    private ImageView addshopcar;
    private ConvenientBanner convenientBanner;
    private ImageView bannerImg;
    private ArrayList<String> listData;
    private int refreshTime = 0;
    private int times = 0;
    private ArrayList<Integer> localImages = new ArrayList<Integer>();
    private ImageLoader loader;
    private List<String> networkImages;
    private Context context;
    /**
     * pageindex starts at 1 and is sent with every request. Refresh and onHiddenChanged reset it
     * to 1, and load-more raises it by one. pagesize 15 is the item count requested per page.
     */
    private int pageindex = 1, pagesize = 15;
    private List<TopList> topLists = new ArrayList<>();
    private List<Banner> banners = new ArrayList<>();
    private List<HotShop> hotShops = new ArrayList<>();
    private ImageButton msgBtn;
    private TextView msgTv;
    private HomeAdapter mAdapter;
    /**
     * Placeholder URLs that initTob replaces with one URL per top-list entry once real data has
     * arrived.
     */
    private String[] images = {
            "http://img2.imgtn.bdimg.com/it/u=3093785514,1341050958&fm=21&gp=0.jpg",
            "http://img2.3lian.com/2014/f2/37/d/40.jpg",
            "http://d.3987.com/sqmy_131219/001.jpg",
            "http://img2.3lian.com/2014/f2/37/d/39.jpg",
            "http://www.8kmm.com/UploadFiles/2012/8/201208140920132659.jpg",
            "http://f.hiphotos.baidu.com/image/h%3D200/sign=1478eb74d5a20cf45990f9df460b4b0c/d058ccbf6c81800a5422e5fdb43533fa838b4779.jpg",
            "http://f.hiphotos.baidu.com/image/pic/item/09fa513d269759ee50f1971ab6fb43166c22dfba.jpg"};
    private XRecyclerView mRecyclerView;
    private ACache mCache;
    /**
     * Holds the cached "data" object that initData reads, so cacheData must run only after
     * initData has set it.
     */
    private JSONObject mCacheJson;

    public MainFragment() {
        loader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mView, so a later onCreateView returns the same view tree
        // instead of inflating and wiring listeners again.
        if (mView == null) {
            initView(inflater);
        }
        return mView;
    }

    private void initView(LayoutInflater inflater) {
        context = getActivity();
        mView = inflater.inflate(R.layout.fragment_home, null);
        serchEdt = (Button) mView.findViewById(R.id.et_search);
        serchEdt.setOnClickListener(this);
        msgBtn = (ImageButton) mView.findViewById(R.id.btn_msg);
        msgBtn.setOnClickListener(this);
        msgTv = (TextView) mView.findViewById(R.id.msgnumber);
        mRecyclerView = (XRecyclerView) mView.findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLaodingMoreProgressStyle(7);
        mRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);

        //添加apapter中的header
        View header = LayoutInflater.from(context).inflate(R.layout.recyclerview_header, (ViewGroup) mView.findViewById(android.R.id.content), false);
        convenientBanner = (ConvenientBanner) header.findViewById(R.id.convenientBanner);
        bannerImg = (ImageView) header.findViewById(R.id.secondBanner);
        // The header scrolls with the list, so the banner and second image sit above the first row
        // of items.
        mRecyclerView.addHeaderView(header);

        mAdapter = new HomeAdapter(context, hotShops);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                if (NetUtils.isConnected(context)) {
                    // The request queued by initData completes later, so clearing the adapter here
                    // empties the list at once and onResponse refills it through setData when the
                    // reply arrives.
                    pageindex = 1;
                    initData();
                    mAdapter.clearDatas();
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.refreshComplete();
                } else {
                    T.showShort(context, "请检查网络");
                    mRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onLoadMore() {
                if (NetUtils.isConnected(context)) {
                    // Only the page number changes here. The next reply replaces hotShops and is
                    // passed to the adapter through setData.
                    pageindex++;
                    initData();
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.loadMoreComplete();
                } else {
                    T.showShort(context, "请检查网络");
                    mRecyclerView.loadMoreComplete();
                }

            }
        });

        mAdapter.setOnItemClickListener(new HomeAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, HotShop hotdata) {
                // Passes the shop name, price and id as extras only when connected, and otherwise
                // shows a network-check toast instead of opening details.
                if (NetUtils.isConnected(context)) {
                    Intent intent = new Intent(context, ProductdetailsActivity.class);
                    intent.putExtra("detailName", hotdata.getShopname());
                    intent.putExtra("detailPrice", hotdata.getPrice());
                    intent.putExtra("detailId", hotdata.getId());
                    startActivity(intent);
                } else {
                    T.showShort(context, "请检查网络");
                }
            }
        });
        initData();
    }

    /**
     * With no cached "data", this always goes to the network. With a cache and a connection, the
     * cache is kept until a successful response wipes and refills it. The cached copy is shown
     * only when offline.
     */
    private void initData() {
        mCache = ACache.get(context);
        mCacheJson = mCache.getAsJSONObject("data");
        // If no "data" entry is cached, the network is the only source. When a cache exists, a
        // connection still wins, and the cached copy is used only offline.
        if (mCacheJson == null) {//本地为null
            loadingData();// 从网络获取
        } else if (mCacheJson != null) {
            if (NetUtils.isConnected(context)) {
                loadingData();
            } else {
                cacheData();
            }
        }
    }

    private void cacheData() {
        Gson gson = new Gson();
        try {
            // The lists are cleared before parsing. If getString throws, for example when "banner"
            // is missing, the lists not yet reassigned stay empty, and initTob then skips the
            // header update.
            topLists.clear();
            banners.clear();
            hotShops.clear();
            String topShopList = mCacheJson.getString("topShopTypeList");
            topLists = gson.fromJson(topShopList, new TypeToken<List<TopList>>() {
            }.getType());

            String banner = mCacheJson.getString("banner");
            banners = gson.fromJson(banner, new TypeToken<List<Banner>>() {
            }.getType());

            String hotshop = mCacheJson.getString("hotshop");
            // The hot-shop list is read from the separate "hotshop" string that onResponse stores,
            // not from the cached data object.
            hotShops = gson.fromJson(mCache.getAsString("hotshop"), new TypeToken<List<HotShop>>() {
            }.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initTob(topLists, banners);
        mAdapter.setData(hotShops);
        mAdapter.notifyDataSetChanged();
    }

    private void loadingData() {
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context, "正在加载...", R.anim.loading_lemon);
        dialog.show();
        int userid;
        // A user id of 0 is sent when nobody is logged in.
        if (MyApplication.user == null)
            userid = 0;
        else
            userid = MyApplication.user.getId();

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userid);
            json.put("pageindex", pageindex);//当前页码
            json.put("pagesize", pagesize);//每页数量
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        // The request body wraps the page parameters as a string under "data", for example
        // {"data":"{\"userid\":0,\"pageindex\":1,\"pagesize\":15}"}.
        params.put("data", json.toString());
        JSONObject object = new JSONObject(params);
        RequestQueue mQueue = MyApplication.queue;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/Shopinterface/FirstPage", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A code of 1 means success. Any other code shows the server's msg text and
                    // leaves the lists and cache untouched.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1:
                            topLists.clear();
                            banners.clear();
                            hotShops.clear();
                            Gson gson = new Gson();
                            JSONObject data = response.getJSONObject("data");
                            // The cache is cleared, then the whole data object and the three list
                            // strings are stored again. This keeps the "data" entry that initData
                            // checks in step with the "hotshop" entry that cacheData reads.
                            mCache.clear();
                            mCache.put("data", data);

                            String topShopList = data.getString("topShopTypeList");
                            topLists = gson.fromJson(topShopList, new TypeToken<List<TopList>>() {
                            }.getType());
                            //缓存
                            mCache.put("topShopList", topShopList);

                            String banner = data.getString("banner");
                            banners = gson.fromJson(banner, new TypeToken<List<Banner>>() {
                            }.getType());
                            mCache.put("banner", banner);

                            String hotshop = data.getString("hotshop");
                            hotShops = gson.fromJson(hotshop, new TypeToken<List<HotShop>>() {
                            }.getType());
                            mCache.put("hotshop", hotshop);
                            mAdapter.setData(hotShops);
                            mAdapter.notifyDataSetChanged();
                            initTob(topLists, banners);
                            // newcount arrives as a string. Any value above 0 is shown as a badge
                            // on the message button, and 0 or less hides the badge.
                            int newcount = Integer.valueOf(data.getString("newcount"));
                            if (newcount > 0) {
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(data.getString("newcount"));
                            } else {
                                msgTv.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            T.showShort(context, msg);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog is cancelled after the try/catch, so it closes both after success and
                // after a JSONException.
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors whose message contains "Network is unreachable" show a fixed
                // connection-failure text. Other messages are shown as they are, and a null
                // message falls back to a generic network-error text.
                String volleyerror = error.getMessage();
                if (volleyerror != null) {
                    if (error.getMessage().contains("Network is unreachable")) {
                        T.showLong(context, "网络连接失败");
                    } else {
                        T.showLong(context, error.getMessage());
                    }
                } else {
                    T.showLong(context, "网络错误,请检查网络");
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        mQueue.add(request);
    }

    private void initTob(List<TopList> topLists, List<Banner> banners) {
        // The header is updated only when both lists are non-empty. Only the first banner is used,
        // and its path is joined to the server host.
        if (topLists.size() != 0 && banners.size() != 0) {
            loader.displayImage("http://203.0.113.10:128" + banners.get(0).getUrl(), bannerImg);
            // The banner gets one page per top-list entry. For example, three TopList items give a
            // three-element URL array and three pages.
            images = new String[topLists.size()];
            for (int i = 0; i < topLists.size(); i++) {
                images[i] = "http://203.0.113.10:128" + topLists.get(i).getTypeimg();
            }
            networkImages = Arrays.asList(images);
            // Two drawables give the unselected and selected indicator dots, aligned to the
            // parent's right edge.
            convenientBanner.setPageIndicator(new int[]{R.drawable.page_indicator, R.drawable.page_indicator_focused}).
                    setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
            convenientBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                @Override
                public NetworkImageHolderView createHolder() {
                    return new NetworkImageHolderView();
                }
            }, networkImages);

        }
    }

    private void loadTestDatas() {
        // Builds the names "asuna00" through "asuna06" and resolves each to a drawable id by
        // reflection.
        for (int position = 0; position < 7; position++)
            localImages.add(getResId("asuna0" + position, R.drawable.class));
    }

    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // For a static field such as a generated resource id, Field.getInt ignores its object
            // argument. A missing or inaccessible field is caught below and yields -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_search:
                Intent search = new Intent(getActivity(), SearchActivity.class);
                startActivity(search);
                break;
            case R.id.btn_msg:
                // Opening messages requires a logged-in user in MyApplication.user, and otherwise
                // a login prompt toast is shown.
                if (MyApplication.user == null) {
                    T.showShort(context, "请登录");
                } else {
                    Intent message = new Intent(getActivity(), MyMessageActivity.class);
                    startActivity(message);
                }
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hiding and showing, so each visibility change empties the list and reloads
        // from page 1.
        mAdapter.clearDatas();
        mAdapter.notifyDataSetChanged();
        pageindex = 1;
        initData();
    }

    @Override
    public void onResume() {
        // convenientBanner is set in initView, which runs from onCreateView before onResume. The
        // banner turns pages every 5000 ms while the fragment is resumed.
        super.onResume();
        //开始自动翻页
        convenientBanner.startTurning(5000);
    }

    @Override
    public void onPause() {
        // Stopping here pairs with startTurning in onResume, so page turning runs only while the
        // fragment is in the resumed state.
        super.onPause();
        //停止翻页
        convenientBanner.stopTurning();
    }

}
