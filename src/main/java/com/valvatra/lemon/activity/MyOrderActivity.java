/*
 * Shows the user's orders across four swipeable fragment pages, with a tab row and a sliding
 * underline. initTabline first sizes the underline to a quarter of the screen width, since the
 * scroll listener later multiplies page offsets by that width. Tab clicks jump the ViewPager
 * straight to a page. Page selection recolours the tabs and records mCurrentPageIndex, which the
 * scroll callback uses when placing the underline.
 */
package com.valvatra.lemon.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatra.lemon.R;
import com.valvatra.lemon.fragment.ApplyingFragment;
import com.valvatra.lemon.fragment.CancelFragment;
import com.valvatra.lemon.fragment.CompleteFragment;
import com.valvatra.lemon.fragment.TransportFragment;

import java.util.ArrayList;
import java.util.List;

public class MyOrderActivity extends FragmentActivity implements View.OnClickListener {
    private List<Fragment> mDatas;
    private FragmentPagerAdapter mAdapter;
    private ViewPager mViewPager;

    private TextView mApplying;
    private TextView mTransport;
    private TextView mComplete;
    private TextView mCancel;
    private ImageView mTabline;
    private int mScreen1_4;
    /**
     * Starts at 0, matching the page the ViewPager shows first.
     */
    private int mCurrentPageIndex;
    private ImageButton back;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myorder);
        // Must run before initView so that mScreen1_4 is set before any scroll callback reads it.
        initTabline();
        initView();
    }

    private void initTabline() {
        mTabline = (ImageView) findViewById(R.id.id_iv_tabline);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Integer division drops the remainder; for example, both 1080px and 1081px give a 270px
        // slot.
        mScreen1_4 = outMetrics.widthPixels / 4;
        // 将tabline的宽度设置屏幕宽度的1/4
        ViewGroup.LayoutParams lp = mTabline.getLayoutParams();
        lp.width = mScreen1_4;
        mTabline.setLayoutParams(lp);
    }

    private void initView() {
        context = this;
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
        mApplying = (TextView) findViewById(R.id.myorder_applying);
        mTransport = (TextView) findViewById(R.id.myorder_transport);
        mComplete = (TextView) findViewById(R.id.myorder_complete);
        mCancel = (TextView) findViewById(R.id.myorder_cancel);

        mApplying.setOnClickListener(this);
        mTransport.setOnClickListener(this);
        mComplete.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // List order fixes each fragment's page index: 0 applying, 1 transport, 2 complete, 3
        // cancel. This matches the tab cases in both switches below.
        mDatas = new ArrayList<Fragment>();
        ApplyingFragment applyingFragment = new ApplyingFragment();
        TransportFragment transportFragment = new TransportFragment();
        CompleteFragment completeFragment = new CompleteFragment();
        CancelFragment cancelFragment = new CancelFragment();

        mDatas.add(applyingFragment);
        mDatas.add(transportFragment);
        mDatas.add(completeFragment);
        mDatas.add(cancelFragment);

        // The adapter serves the same four fragment instances built above, so getCount is 4.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mDatas.get(position);
            }
            @Override
            public int getCount() {
                return mDatas.size();
            }
        };

        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int positon) {
                // All tabs are reset to black first, so only the newly selected one keeps the
                // highlight colour.
                resetTextView();
                switch (positon) {
                    case 0:
                        mApplying.setTextColor(Color.parseColor("#41f158"));
                        break;
                    case 1:
                        mTransport.setTextColor(Color.parseColor("#41f158"));
                        break;
                    case 2:
                        mComplete.setTextColor(Color.parseColor("#41f158"));
                        break;
                    case 3:
                        mCancel.setTextColor(Color.parseColor("#41f158"));
                        break;
                }
                // Recorded only after a page is fully selected, so it stays fixed while a swipe is
                // still in progress.
                mCurrentPageIndex = positon;
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
                Log.e("TAG", position + "," + positionOffset + "," + positionOffsetPx);
                // The cast requires the tabline's parent to be a LinearLayout. In the margin
                // formula the mCurrentPageIndex terms cancel, leaving (position + positionOffset)
                // * mScreen1_4. With 270px slots, position 1 and offset 0.5 give 405px, halfway
                // between the second and third tabs.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabline
                        .getLayoutParams();
                // 当前的起始位置+移动的距离
                lp.leftMargin = (int) (mCurrentPageIndex * mScreen1_4
                        + (position + positionOffset - mCurrentPageIndex)
                        * mScreen1_4);
                mTabline.setLayoutParams(lp);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    protected void resetTextView() {
        mApplying.setTextColor(Color.BLACK);
        mTransport.setTextColor(Color.BLACK);
        mComplete.setTextColor(Color.BLACK);
        mCancel.setTextColor(Color.BLACK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // Returns RESULT_OK to the caller before closing.
            setResult(RESULT_OK);
            finish();
            break;
        case R.id.myorder_applying:
            // Passing false jumps without the slide animation. onPageSelected still fires and
            // updates the tab colours and mCurrentPageIndex.
            mViewPager.setCurrentItem(0,false);
            break;
        case R.id.myorder_transport:
            mViewPager.setCurrentItem(1,false);
            break;
        case R.id.myorder_complete:
            mViewPager.setCurrentItem(2,false);
            break;
        case R.id.myorder_cancel:
            mViewPager.setCurrentItem(3,false);
            break;
        }
    }
}
