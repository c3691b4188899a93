/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh): only the members this app
 * calls. A vertical container around one refreshable view; a downward drag while that view is at
 * its top calls onPullDownToRefresh, an upward drag while it is at its end calls onPullUpToRefresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pull directions start a refresh. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsPullDown() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsPullUp() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Told when a pull from the start (down) or from the end (up) is released past the threshold. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Distance, in dp, a drag must cover before its release starts a refresh. */
    private static final int PULL_THRESHOLD_DP = 50;

    private Mode mode = Mode.BOTH;
    private OnRefreshListener2<T> refreshListener;
    private T refreshableView;
    private boolean refreshing;

    private float downY;
    private boolean readyDownAtStart;
    private boolean readyUpAtStart;
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private int pullDirection;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Subclasses call this once from their constructor with the view they wrap. */
    protected void setRefreshableView(T view) {
        refreshableView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    T refreshable() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.DISABLED : mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener = listener;
    }

    /** Ends a running refresh and hides its indicator; does nothing when no refresh runs. */
    public void onRefreshComplete() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        onPullStateChanged(0f, false);
    }

    /** True when the wrapped view shows its first content and cannot scroll further up. */
    protected abstract boolean isReadyForPullDown();

    /** True when the wrapped view shows its last content and cannot scroll further down. */
    protected abstract boolean isReadyForPullUp();

    /** Shows the pull state: the distance pulled down so far, or the running refresh. */
    protected abstract void onPullStateChanged(float pulledDown, boolean refreshing);

    /**
     * Follows one touch event seen by the wrapped view. Returns true when the event ends a pull,
     * so the wrapped view should get a cancel instead (no item click at the end of a pull).
     */
    boolean trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullDirection = 0;
                readyDownAtStart = isReadyForPullDown();
                readyUpAtStart = isReadyForPullUp();
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (refreshing) {
                    return false;
                }
                float dy = ev.getY() - downY;
                if (dy > 0 && readyDownAtStart && mode.allowsPullDown()) {
                    pullDirection = 1;
                    onPullStateChanged(dy, false);
                } else if (dy < 0 && readyUpAtStart && mode.allowsPullUp()) {
                    pullDirection = -1;
                } else {
                    if (pullDirection == 1) {
                        onPullStateChanged(0f, false);
                    }
                    pullDirection = 0;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                int direction = pullDirection;
                pullDirection = 0;
                if (refreshing || direction == 0) {
                    return false;
                }
                float distance = Math.abs(ev.getY() - downY);
                float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
                if (distance >= threshold && (direction > 0 ? isReadyForPullDown() : isReadyForPullUp())) {
                    startRefresh(direction > 0);
                } else {
                    onPullStateChanged(0f, false);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (pullDirection != 0 && !refreshing) {
                    onPullStateChanged(0f, false);
                }
                pullDirection = 0;
                return false;
            default:
                return false;
        }
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        onPullStateChanged(0f, true);
        if (refreshListener != null) {
            if (fromStart) {
                refreshListener.onPullDownToRefresh(this);
            } else {
                refreshListener.onPullUpToRefresh(this);
            }
        }
    }
}
