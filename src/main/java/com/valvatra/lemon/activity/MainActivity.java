/*
 * Hosts four bottom tabs, each showing one fragment inside main_content. On start it restores the
 * logged-in user from preferences when auto-login is on, and it starts an update check. A tab
 * click dims every indicator icon, lights the clicked one and calls setSelect. setSelect hides
 * every existing fragment in one transaction, then adds the chosen fragment on first use or shows
 * it afterwards in a second transaction. The four fragment fields are the shared state, and they
 * are refilled from the FragmentManager after recreation. Back must be pressed twice within three
 * seconds to finish.
 */
package com.valvatra.lemon.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvatra.lemon.R;
import com.valvatra.lemon.app.MyApplication;
import com.valvatra.lemon.app.UpdateManager;
import com.valvatra.lemon.bean.User;
import com.valvatra.lemon.fragment.CategoryFragment;
import com.valvatra.lemon.fragment.MainFragment;
import com.valvatra.lemon.fragment.MyFragment;
import com.valvatra.lemon.fragment.ShoppingCarFragment;
import com.valvatra.lemon.utils.SPUtils;
import com.valvatra.lemon.utils.T;
import com.valvatra.lemon.widget.ChangeColorIconWithText;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Each field stays null until its tab is first opened or a restored instance is found; null is
     * what tells setSelect to create and add a new fragment.
     */
    private Fragment mMainFragment, mCategoryFragment, mShppingCarFragment;
    private Fragment mMYFragment;
    private Context context;
    /**
     * Filled in initView in tab order, so index 0..3 here matches the index passed to setSelect in
     * clickTab.
     */
    private List<ChangeColorIconWithText> mTabIndicators = new ArrayList<ChangeColorIconWithText>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the manager already holds the restored fragments; without picking them
        // up here the fields would be null and setSelect would add new instances on top of the old
        // ones.
        for (Fragment f : getSupportFragmentManager().getFragments()){//重建时取回恢复的Fragment
            if (f instanceof MainFragment) mMainFragment = f;
            if (f instanceof CategoryFragment) mCategoryFragment = f;
            if (f instanceof ShoppingCarFragment) mShppingCarFragment = f;
            if (f instanceof MyFragment) mMYFragment = f;
        }
        initView();
        // Shows the first tab's fragment at start; its indicator was already lit at full alpha in
        // initView.
        setSelect(0);//选中第一个
    }

    /**
     * 初始化控件
     */
    private void initView() {
        context = this;
        // When the auto-login flag is set, the stored "user" JSON is parsed into the shared
        // MyApplication.user, so other screens see a logged-in user without signing in again.
        boolean isauto = (boolean) SPUtils.get(context, "isauto", false);
        if (isauto){
            String data = (String) SPUtils.get(context,"user","");
            Gson gson = new Gson();
            MyApplication.user = gson.fromJson(data, new TypeToken<User>() {}.getType());
        }

        UpdateManager manager = new UpdateManager(context);
        manager.checkUpdate();

        ChangeColorIconWithText mOne = (ChangeColorIconWithText) findViewById(R.id.id_indicator_one);
        mTabIndicators.add(mOne);
        ChangeColorIconWithText mTwo = (ChangeColorIconWithText) findViewById(R.id.id_indicator_two);
        mTabIndicators.add(mTwo);
        ChangeColorIconWithText mThree = (ChangeColorIconWithText) findViewById(R.id.id_indicator_three);
        mTabIndicators.add(mThree);
        ChangeColorIconWithText mFour = (ChangeColorIconWithText) findViewById(R.id.id_indicator_four);
        mTabIndicators.add(mFour);
        mOne.setOnClickListener(this);
        mTwo.setOnClickListener(this);
        mThree.setOnClickListener(this);
        mFour.setOnClickListener(this);
        // Only the first indicator starts fully lit, matching setSelect(0) in onCreate.
        mOne.setIconAlpha(1.0f);
    }

    @Override
    public void onClick(View v) {
        clickTab(v);
    }

    private void clickTab(View v){
        // Every icon is dimmed first, so exactly one icon is lit after the switch below.
        resetOtherTabs();
        switch (v.getId()) {
            case R.id.id_indicator_one:
                mTabIndicators.get(0).setIconAlpha(1.0f);
                setSelect(0);
                break;
            case R.id.id_indicator_two:
                mTabIndicators.get(1).setIconAlpha(1.0f);
                setSelect(1);
                break;
            case R.id.id_indicator_three:
                mTabIndicators.get(2).setIconAlpha(1.0f);
                setSelect(2);
                break;
            case R.id.id_indicator_four:
                mTabIndicators.get(3).setIconAlpha(1.0f);
                setSelect(3);
                break;
        }
    }

    //选择
    private void setSelect(int i){
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // hideFragment commits its own transaction before this one, and committed transactions run
        // in commit order, so the hides apply before the add or show below.
        hideFragment();
        // An index outside 0..3 matches no case, so this transaction carries nothing and every
        // fragment stays hidden.
        switch (i) {
            case 0:
                if (mMainFragment == null){
                    mMainFragment = new MainFragment();
                    transaction.add(R.id.main_content,mMainFragment);
                }else {
                    transaction.show(mMainFragment);
                }
                break;
            case 1:
                if (mCategoryFragment == null){
                    mCategoryFragment = new CategoryFragment();
                    transaction.add(R.id.main_content,mCategoryFragment);
                }else {
                    transaction.show(mCategoryFragment);
                }
                break;
            case 2:
                if (mShppingCarFragment == null){
                    mShppingCarFragment = new ShoppingCarFragment();
                    transaction.add(R.id.main_content,mShppingCarFragment);
                }else {
                    transaction.show(mShppingCarFragment);
                }
                break;
            case 3:
                if (mMYFragment == null){
                    mMYFragment = new MyFragment();
                    transaction.add(R.id.main_content,mMYFragment);
                }else {
                    transaction.show(mMYFragment);
                }
                break;
        }
        transaction.commit();
    }

    //隐藏事务
    private void hideFragment(){
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mMainFragment != null){
            transaction.hide(mMainFragment);
        }
        if (mCategoryFragment != null){
            transaction.hide(mCategoryFragment);
        }
        if (mShppingCarFragment != null){
            transaction.hide(mShppingCarFragment);
        }
        if (mMYFragment != null){
            transaction.hide(mMYFragment);
        }
        transaction.commit();
    }

    //重置其他
    private void resetOtherTabs(){
        for (int i = 0; i < mTabIndicators.size(); i++) {
            // Alpha 0 is the unselected look; clickTab then raises the chosen tab back to 1.
            mTabIndicators.get(i).setIconAlpha(0);
        }
    }

    /**
     * Holds the two most recent back-press times in uptime milliseconds, oldest first.
     */
    long[] mBackPressTimes = new long[2];

    @Override
    public void onBackPressed() {
        // Shifts the older entry out and stores the current time last. Example: presses at 10000
        // and 12000 give a gap of 2000 < 3000, so the activity finishes; presses at 10000 and
        // 14000 give 4000, so only the toast is shown.
        System.arraycopy(mBackPressTimes, 1, mBackPressTimes, 0, mBackPressTimes.length - 1);
        mBackPressTimes[mBackPressTimes.length - 1] = SystemClock.uptimeMillis();
        if(mBackPressTimes[mBackPressTimes.length-1] - mBackPressTimes[0] < 3000) {
            finish();
        } else {
            T.showShort(this, "再点一次退出");
        }
    }
}
