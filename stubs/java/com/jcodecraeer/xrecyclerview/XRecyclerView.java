/*
 * Stand-in for the XRecyclerView library (com.jcodecraeer.xrecyclerview): only the members this
 * app calls. A RecyclerView whose adapter is wrapped so header views come first (spanning the full
 * width in a grid); a downward drag at the top calls onRefresh, reaching the last item calls
 * onLoadMore once until loadMoreComplete() or refreshComplete().
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class XRecyclerView extends RecyclerView {

    /** Told when the user pulls down at the top, and when the list is scrolled to its last item. */
    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    /** View types of header rows: HEADER_TYPE_BASE + header index. */
    private static final int HEADER_TYPE_BASE = Integer.MIN_VALUE + 1000;
    /** Distance, in dp, a downward drag at the top must cover before its release refreshes. */
    private static final int PULL_THRESHOLD_DP = 50;

    private List<View> headerViews;
    private WrapAdapter wrapAdapter;
    private LoadingListener loadingListener;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean wasAtEnd;
    private int lastItemCount;
    private int refreshProgressStyle;
    private int loadingMoreProgressStyle;
    private int arrowImageRes;
    private Drawable arrow;

    private float downY;
    private boolean pullArmed;
    private float pulledDown;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (headerViews == null) {
            headerViews = new ArrayList<>();
        }
    }

    /** Keeps the style id of the refresh indicator (this stand-in draws only the arrow). */
    public void setRefreshProgressStyle(int style) {
        refreshProgressStyle = style;
    }

    /** Keeps the style id of the load-more indicator (the name's spelling is the library's). */
    public void setLaodingMoreProgressStyle(int style) {
        loadingMoreProgressStyle = style;
    }

    /** The drawable drawn at the top while the user pulls down. */
    public void setArrowImageView(int resId) {
        arrowImageRes = resId;
        arrow = null;
    }

    public void addHeaderView(View view) {
        if (headerViews == null) {
            headerViews = new ArrayList<>();
        }
        headerViews.add(view);
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /** Ends a refresh (and any load-more); harmless when idle. */
    public void refreshComplete() {
        refreshing = false;
        loadingMore = false;
        pulledDown = 0;
        invalidate();
    }

    /** Ends a load-more so the next one can start; harmless when idle. */
    public void loadMoreComplete() {
        loadingMore = false;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (wrapAdapter != null) {
            wrapAdapter.release();
        }
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        wasAtEnd = false;
        super.setAdapter(wrapAdapter);
        useFullWidthHeaders();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        useFullWidthHeaders();
    }

    private int headerCount() {
        return headerViews == null ? 0 : headerViews.size();
    }

    /** In a grid, header rows take all the spans; item rows take one. */
    private void useFullWidthHeaders() {
        LayoutManager layout = getLayoutManager();
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position < headerCount() ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulledDown = 0;
                pullArmed = loadingListener != null && !refreshing && !canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pullArmed) {
                    if (canScrollVertically(-1)) {
                        pullArmed = false;
                        pulledDown = 0;
                    } else {
                        pulledDown = Math.max(0, ev.getY() - downY);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP: {
                float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
                boolean refresh = pullArmed && ev.getY() - downY >= threshold && !canScrollVertically(-1);
                pullArmed = false;
                pulledDown = 0;
                invalidate();
                if (refresh) {
                    refreshing = true;
                    loadingMore = false;
                    loadingListener.onRefresh();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                pullArmed = false;
                pulledDown = 0;
                invalidate();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Calls onLoadMore when a scroll or layout brings the last item into view, once per arrival
     * at the end (a changed item count counts as a new end) and not while one is running.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        LayoutManager layout = getLayoutManager();
        if (!(layout instanceof LinearLayoutManager) || wrapAdapter == null) {
            return;
        }
        int total = layout.getItemCount();
        if (total != lastItemCount) {
            // New or removed items: the end is a new one.
            lastItemCount = total;
            wasAtEnd = false;
        }
        int last = ((LinearLayoutManager) layout).findLastVisibleItemPosition();
        boolean atEnd = total > headerCount() && total > layout.getChildCount() && last >= total - 1;
        boolean reached = atEnd && !wasAtEnd;
        wasAtEnd = atEnd;
        if (reached && dy >= 0 && loadingListener != null && !loadingMore && !refreshing) {
            loadingMore = true;
            loadingListener.onLoadMore();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (pulledDown <= 0 || arrowImageRes == 0) {
            return;
        }
        if (arrow == null) {
            try {
                arrow = ContextCompat.getDrawable(getContext(), arrowImageRes);
            } catch (Resources.NotFoundException e) {
                arrowImageRes = 0;
                return;
            }
            if (arrow == null) {
                return;
            }
        }
        int w = arrow.getIntrinsicWidth() > 0 ? arrow.getIntrinsicWidth() : 48;
        int h = arrow.getIntrinsicHeight() > 0 ? arrow.getIntrinsicHeight() : 48;
        int left = (getWidth() - w) / 2;
        int top = (int) Math.min(pulledDown / 2, getHeight() / 4f);
        arrow.setBounds(left, top, left + w, top + h);
        arrow.draw(canvas);
    }

    /** Holds one header view. */
    private static class HeaderHolder extends ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /** Puts the header rows before the caller's items and forwards the caller's notifications. */
    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;
        private final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition + headerCount(), toPosition + headerCount());
            }
        };

        WrapAdapter(Adapter inner) {
            this.inner = inner;
            inner.registerAdapterDataObserver(observer);
        }

        void release() {
            inner.unregisterAdapterDataObserver(observer);
        }

        private boolean isHeaderType(int viewType) {
            return viewType >= HEADER_TYPE_BASE && viewType < HEADER_TYPE_BASE + headerCount();
        }

        @Override
        public int getItemCount() {
            return headerCount() + inner.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headers = headerCount();
            return position < headers ? HEADER_TYPE_BASE + position : inner.getItemViewType(position - headers);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (isHeaderType(viewType)) {
                View header = headerViews.get(viewType - HEADER_TYPE_BASE);
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                ViewGroup.LayoutParams old = header.getLayoutParams();
                int height = old == null ? ViewGroup.LayoutParams.WRAP_CONTENT : old.height;
                header.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                return new HeaderHolder(header);
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int headers = headerCount();
            if (position >= headers && !(holder instanceof HeaderHolder)) {
                inner.onBindViewHolder(holder, position - headers);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (!(holder instanceof HeaderHolder)) {
                inner.onViewRecycled(holder);
            }
        }
    }
}
