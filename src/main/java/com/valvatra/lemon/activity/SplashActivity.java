/*
 * Runs the launch screen. The root view fades in over 2000 ms while first() chooses between the
 * one-time guide and going straight on. On the first run the banner is filled with three local
 * drawables found by name through reflection, and the exit button appears once the third page is
 * selected; tapping it opens MainActivity. On later runs a delayed handler starts MainActivity
 * after 2200 ms, a little after the fade. When the fade ends, onAnimationEnd hides the first
 * layout and shows the banner.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvatra.lemon.app.MyApplication;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatra.lemon.R;
import com.valvatra.lemon.utils.LocalImageHolderView;
import com.valvatra.lemon.utils.SPUtils;
import com.valvatra.lemon.utils.T;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements Animation.AnimationListener, OnItemClickListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    private RelativeLayout first;
    private View rootview;
    private ConvenientBanner convenientBanner;
    /**
     * Filled by loadTestDatas inside first(), before setPages hands this list to the banner. On
     * later runs it stays empty.
     */
    private ArrayList<Integer> localImages = new ArrayList<>();
    private ImageLoader loader = ImageLoader.getInstance();
    private Button outsplash;
    private Context context;
    /**
     * Paging values placed in the JSON body that initData posts.
     */
    private int pageindex = 1, pagesize = 5;

    private boolean ISFIRST = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initView();
    }

    private void initView() {
        context = this;
        first = (RelativeLayout) findViewById(R.id.first);
        outsplash = (Button) findViewById(R.id.out_splash);
        outsplash.setOnClickListener(this);
        convenientBanner = (ConvenientBanner) findViewById(R.id.convenientBanner);
        rootview = findViewById(R.id.splash_root_view);

        // fillAfter keeps the root at full opacity once the fade finishes. The listener on the set
        // is what drives onAnimationEnd.
        AlphaAnimation alphaAnima = new AlphaAnimation(0.0f, 1.0f);
        alphaAnima.setDuration(2000);
        alphaAnima.setFillAfter(true);
        AnimationSet setAnima = new AnimationSet(false);
        setAnima.addAnimation(alphaAnima);
        setAnima.setDuration(2000);
        setAnima.setAnimationListener(this);
        rootview.startAnimation(setAnima);

        // Must come before setPages, so that on the first run localImages already holds the guide
        // drawables when the banner builds its pages.
        first();

        //本地图片例子
        convenientBanner.setPages(
                new CBViewHolderCreator<LocalImageHolderView>() {
                    @Override
                    public LocalImageHolderView createHolder() {
                        return new LocalImageHolderView();
                    }
                }, localImages)
                .setPageIndicator(new int[]{R.drawable.page_indicator, R.drawable.page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                .setOnPageChangeListener(this)
                .setOnItemClickListener(this);

        // Sets looping to the opposite of whatever the banner currently reports.
        convenientBanner.setCanLoop(!convenientBanner.isCanLoop());
    }

    /**
     * Reads the stored "isfirst" flag, defaulting to true on the first run. When it is true, this loads the guide
     * images and writes false back, so the guide shows only once. Otherwise it hides the banner
     * and leaves for MainActivity.
     */
    private void first() {
        ISFIRST = (boolean) SPUtils.get(context, "isfirst", true);
        if (ISFIRST) {
            loadTestDatas();
            ISFIRST = false;
            SPUtils.put(context, "isfirst", ISFIRST);
        } else {
            convenientBanner.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2200);
        }
    }

    /**
     * Builds a body with one field, data, whose value is the paging object as a string, for
     * example {"data":"{\"pageindex\":1,\"pagesize\":5}"}. It then posts that body on the shared
     * queue from MyApplication.
     */
    private void initData() {
        JSONObject json = new JSONObject();
        try {
            json.put("pageindex", pageindex);
            json.put("pagesize", pagesize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("data", json.toString());

        JSONObject object = new JSONObject(params);
        RequestQueue queue = MyApplication.queue;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://203.0.113.10:128/interface/GuideImgInterface/GetGuideImg", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A code of 1 shows the img field of data in a toast, and any other code shows
                    // the server's msg. A missing field throws JSONException, which is only
                    // logged.
                    int code = response.getInt("code");
                    String msg = response.getString("msg");
                    switch (code) {
                        case 1: {
                            JSONObject data = response.getJSONObject("data");
                            String s = data.getString("img");
                            T.showShort(context, s + "<<<");
                        }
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
                // Picks the toast text from the error message. A network-unreachable message gets
                // a fixed connection-failure text, any other message is shown as is, and a null
                // message gets a generic retry text.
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
            }
        });
        queue.add(request);
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Called when the 2000 ms fade completes, swapping the first layout for the banner.
        first.setVisibility(View.GONE);
        convenientBanner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Adds the drawables named asuna00, asuna01 and asuna02 in that order. A name with no matching
     * field adds -1 from getResId.
     */
    private void loadTestDatas() {
        //本地图片实例
        for (int position = 0; position < 3; position++)
            localImages.add(getResId("asuna0" + position, R.drawable.class));
    }

    /**
     * Reads a static int field by name from the given class, such as a resource id on R.drawable.
     * It returns -1 and logs the trace if the field is missing or cannot be read.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // For a static field the object argument is ignored by reflection, so passing the
            // Field itself still reads the value.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Index 2 is the last of the three guide pages, so the exit button appears only once the
        // user reaches it. Nothing here hides it again.
        if (position == 2) {
            outsplash.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Only the exit button registers this listener, so any click here opens MainActivity and
        // finishes the splash screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
