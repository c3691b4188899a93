/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh): only the members this app
 * calls. Wraps an inner ListView whose single header row shows the pull state, so item-click
 * positions are offset by one.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Wraps an InnerListView whose header row, zero-height at rest, grows to half the pulled distance
 * (capped at 80dp) and shows text only. The library instead shows a loading layout with an image
 * and label at either end. This stub shows no indicator while pulling up, since onPullStateChanged
 * gets only the downward distance.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private static final int REFRESHING_ROW_DP = 40;

    private TextView headerRow;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ListView list = new InnerListView(context);
        headerRow = new TextView(context);
        headerRow.setGravity(Gravity.CENTER);
        headerRow.setTextColor(Color.DKGRAY);
        headerRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The row's height follows the pull; a LinearLayout honours a height of 0 (a ListView would not).
        LinearLayout header = new LinearLayout(context);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        header.addView(headerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        list.addHeaderView(header, null, false);
        setRefreshableView(list);
        onPullStateChanged(0f, false);
    }

    public void setAdapter(ListAdapter adapter) {
        refreshable().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshable().setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return !refreshable().canScrollList(-1);
    }

    @Override
    protected boolean isReadyForPullUp() {
        return !refreshable().canScrollList(1);
    }

    @Override
    protected void onPullStateChanged(float pulledDown, boolean refreshing) {
        float density = getResources().getDisplayMetrics().density;
        int height;
        if (refreshing) {
            headerRow.setText("正在刷新...");
            height = (int) (REFRESHING_ROW_DP * density);
        } else if (pulledDown > 0) {
            headerRow.setText(pulledDown >= 50 * density ? "松开刷新" : "下拉刷新");
            height = (int) Math.min(pulledDown / 2, 2 * REFRESHING_ROW_DP * density);
        } else {
            headerRow.setText("下拉刷新");
            height = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerRow.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            headerRow.setLayoutParams(lp);
        }
    }

    /** The wrapped list; it reports every touch to the pull tracking before handling it. */
    private class InnerListView extends ListView {
        InnerListView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (trackTouch(ev)) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
