/*
 * Stand-in for the ConvenientBanner library (com.bigkoo.convenientbanner): only the members this
 * app calls. A ViewPager of pages made by a CBViewHolderCreator, an indicator row, optional
 * looping and timed page turning. Positions reported to listeners are data positions.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends RelativeLayout {

    /** Where the indicator row sits along the bottom edge. */
    public enum PageIndicatorAlign {
        ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_HORIZONTAL
    }

    /** A looping banner offers this many rounds of its pages and starts in the middle one. */
    private static final int LOOP_ROUNDS = 200;

    private final ViewPager viewPager;
    private final LinearLayout indicatorRow;
    private final BannerAdapter adapter = new BannerAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<T> pages = new ArrayList<>();
    private CBViewHolderCreator<?> holderCreator;
    private int[] indicatorIds;
    private boolean canLoop = true;
    private boolean turning;
    private long turningTime;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnItemClickListener itemClickListener;
    /** True while the pages are reset internally: the pager's moves then are not page changes. */
    private boolean resetting;

    /**
     * Unlike the library, which stops turning when a touch goes down on the banner and starts it
     * again when the touch is released, this stub handles no touches. Its timer therefore keeps
     * turning pages while the user drags.
     */
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (!turning) {
                return;
            }
            if (pages.size() > 1) {
                int next = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(next >= adapter.getCount() ? 0 : next, true);
            }
            handler.postDelayed(this, turningTime);
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    /**
     * Here the attrs reach only RelativeLayout. The library also reads its own XML attributes from
     * them, such as canLoop, so in this stub looping can be changed only by calling setCanLoop.
     */
    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null && !pages.isEmpty() && !resetting) {
                    pageChangeListener.onPageScrolled(dataPosition(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pages.isEmpty()) {
                    return;
                }
                showIndicator(dataPosition(position));
                if (pageChangeListener != null && !resetting) {
                    pageChangeListener.onPageSelected(dataPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null && !resetting) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });

        indicatorRow = new LinearLayout(context);
        indicatorRow.setOrientation(LinearLayout.HORIZONTAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        indicatorRow.setPadding(pad, pad, pad, pad);
        LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.addRule(ALIGN_PARENT_BOTTOM);
        rowParams.addRule(CENTER_HORIZONTAL);
        addView(indicatorRow, rowParams);
    }

    /** Replaces the pages: one page per entry of datas, made by the creator's holders. */
    public ConvenientBanner<T> setPages(CBViewHolderCreator<?> holderCreator, List<T> datas) {
        this.holderCreator = holderCreator;
        pages.clear();
        if (datas != null) {
            pages.addAll(datas);
        }
        resetPager(0);
        buildIndicators();
        return this;
    }

    /** Two drawables: index 0 for the other pages, index 1 for the current page. */
    public ConvenientBanner<T> setPageIndicator(int[] pageIndicatorIds) {
        indicatorIds = pageIndicatorIds;
        buildIndicators();
        return this;
    }

    public ConvenientBanner<T> setPageIndicatorAlign(PageIndicatorAlign align) {
        LayoutParams lp = (LayoutParams) indicatorRow.getLayoutParams();
        lp.removeRule(ALIGN_PARENT_LEFT);
        lp.removeRule(ALIGN_PARENT_RIGHT);
        lp.removeRule(CENTER_HORIZONTAL);
        if (align == PageIndicatorAlign.ALIGN_PARENT_LEFT) {
            lp.addRule(ALIGN_PARENT_LEFT);
        } else if (align == PageIndicatorAlign.ALIGN_PARENT_RIGHT) {
            lp.addRule(ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(CENTER_HORIZONTAL);
        }
        indicatorRow.setLayoutParams(lp);
        return this;
    }

    public ConvenientBanner<T> setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
        return this;
    }

    public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public boolean isCanLoop() {
        return canLoop;
    }

    /** Turns looping on or off, keeping the current page. */
    public void setCanLoop(boolean canLoop) {
        int current = pages.isEmpty() ? 0 : dataPosition(viewPager.getCurrentItem());
        this.canLoop = canLoop;
        resetPager(current);
    }

    /** Turns to the next page every time ms (no-op ticks while there are fewer than two pages). */
    public ConvenientBanner<T> startTurning(long time) {
        handler.removeCallbacks(turnPage);
        turning = true;
        turningTime = time;
        handler.postDelayed(turnPage, time);
        return this;
    }

    public void stopTurning() {
        turning = false;
        handler.removeCallbacks(turnPage);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (turning) {
            handler.removeCallbacks(turnPage);
            handler.postDelayed(turnPage, turningTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }

    /** Rebuilds the pager's pages and shows the given data position, telling no listener. */
    private void resetPager(int dataPosition) {
        resetting = true;
        try {
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(firstItem() + dataPosition, false);
        } finally {
            resetting = false;
        }
    }

    private boolean looping() {
        return canLoop && pages.size() > 1;
    }

    private int firstItem() {
        return looping() ? pages.size() * (LOOP_ROUNDS / 2) : 0;
    }

    private int dataPosition(int pagerPosition) {
        return pagerPosition % pages.size();
    }

    private void buildIndicators() {
        indicatorRow.removeAllViews();
        if (indicatorIds == null || indicatorIds.length < 2) {
            return;
        }
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pages.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            indicatorRow.addView(dot, lp);
        }
        showIndicator(pages.isEmpty() ? 0 : dataPosition(viewPager.getCurrentItem()));
    }

    private void showIndicator(int current) {
        if (indicatorIds == null || indicatorIds.length < 2) {
            return;
        }
        for (int i = 0; i < indicatorRow.getChildCount(); i++) {
            ((ImageView) indicatorRow.getChildAt(i)).setImageResource(i == current ? indicatorIds[1] : indicatorIds[0]);
        }
    }

    /** One pager page per data entry; a looping banner repeats them LOOP_ROUNDS times. */
    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return looping() ? pages.size() * LOOP_ROUNDS : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int dataPosition = dataPosition(position);
            Holder<T> holder = (Holder<T>) holderCreator.createHolder();
            View page = holder.createView(getContext());
            holder.UpdateUI(getContext(), dataPosition, pages.get(dataPosition));
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(dataPosition);
                    }
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /** Every page is rebuilt after a change, so replaced pages show their new data. */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
