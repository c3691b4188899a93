/*
 * Shows the settings screen. onCreate inflates the layout, initView looks up the rows and makes
 * this activity the one click listener for all of them, and initData writes the size of the app's
 * cache directory into a text view. onClick uses the clicked view's id to finish, clear caches,
 * run an update check, or open one of four other screens. initView must run before initData,
 * because initData reads the context and datasize fields that initView sets.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvatra.lemon.R;
import com.valvatra.lemon.afinal.ACache;
import com.valvatra.lemon.app.UpdateManager;
import com.valvatra.lemon.utils.DataCleanManager;
import com.valvatra.lemon.utils.T;

public class SettingActivity extends Activity implements View.OnClickListener {
    /**
     * Created once in initView with this activity as its context, then reused by every tap on the
     * update row.
     */
    private UpdateManager manager;
    private RelativeLayout clearRL, updateRL, companyRL, helpRL, adviceRL, joinRL;
    private TextView datasize;
    private ImageButton back;

    private ACache mAcache;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
    }

    private void initView() {
        // context must be set first, because ACache.get and the UpdateManager constructor below
        // both take it.
        context = this;
        mAcache = ACache.get(context);
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        clearRL = (RelativeLayout) findViewById(R.id.rl_clear);
        clearRL.setOnClickListener(this);
        datasize = (TextView) findViewById(R.id.setting_data);
        updateRL = (RelativeLayout) findViewById(R.id.rl_update);
        updateRL.setOnClickListener(this);
        companyRL = (RelativeLayout) findViewById(R.id.rl_company);
        companyRL.setOnClickListener(this);
        helpRL = (RelativeLayout) findViewById(R.id.rl_help);
        helpRL.setOnClickListener(this);
        adviceRL = (RelativeLayout) findViewById(R.id.rl_advice);
        adviceRL.setOnClickListener(this);
        joinRL = (RelativeLayout) findViewById(R.id.rl_join);
        joinRL.setOnClickListener(this);

        manager = new UpdateManager(context);
    }

    /**
     * Also runs again after a clear, so the label shows the new, smaller size. If sizing throws,
     * the label keeps its previous text and the trace is only logged.
     */
    private void initData() {
        try {
            String cacheSize = DataCleanManager.getCacheSize(context.getCacheDir());
            datasize.setText(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.rl_clear:
                // Both caches are emptied by one tap: the app cache first, then the ACache store.
                DataCleanManager.cleanNowCache(context);
                // Reads the size again right after the app cache is cleaned, before the toast
                // appears.
                initData();
                mAcache.clear();
                T.showShort(context, "清除完毕");
                break;
            case R.id.rl_update:
                updata();
                break;
            case R.id.rl_company:
                Intent company = new Intent(this, AboutusActivity.class);
                startActivity(company);
                break;
            case R.id.rl_help:
                Intent help = new Intent(this, HelpActivity.class);
                startActivity(help);
                break;
            case R.id.rl_advice:
                Intent advice = new Intent(this, OpinionActivity.class);
                startActivity(advice);
                break;
            case R.id.rl_join:
                Intent join = new Intent(this, JoinActivity.class);
                startActivity(join);
                break;
        }
    }

    /**
     * Sets the manager's button-click flag to true and then starts the update check on the manager
     * created in initView.
     */
    private void updata() {
        manager.setBtnClick(true);
        manager.checkUpdate();
    }
}
