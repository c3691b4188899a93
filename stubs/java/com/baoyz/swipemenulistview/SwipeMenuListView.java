/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview): only the members this
 * app calls. A ListView whose rows slide left under a horizontal swipe to reveal a menu built by
 * the SwipeMenuCreator; tapping a menu item reports the row's data position and the item index.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    /** Told when an item of an open swipe menu is tapped; returning false closes the menu. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int TOUCH_IDLE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SCROLL = 2;
    private static final int TOUCH_SWALLOW = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private final int touchSlop;

    private int touchState;
    private float downX;
    private float downY;
    private MenuRow touchRow;
    private int startOffset;
    private MenuRow openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the caller's adapter, each row wrapped so it can slide open; notifications pass through. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                touchState = TOUCH_IDLE;
                touchRow = rowAt(x, y);
                if (openRow != null) {
                    boolean onOpenMenu = openRow == touchRow && x >= openRow.getLeft() + openRow.menuLeft();
                    if (!onOpenMenu) {
                        // A touch anywhere else only closes the open menu.
                        closeOpenRow();
                        touchState = TOUCH_SWALLOW;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_SWALLOW) {
                    return true;
                }
                if (touchState == TOUCH_SWIPE) {
                    touchRow.setOffset(startOffset + (int) (x - downX));
                    return true;
                }
                if (touchState == TOUCH_IDLE && touchRow != null) {
                    float dx = x - downX;
                    if (Math.abs(y - downY) > touchSlop) {
                        touchState = TOUCH_SCROLL;
                    } else if (Math.abs(dx) > touchSlop && (dx < 0 || touchRow.offset < 0)
                            && buildMenu(touchRow)) {
                        touchState = TOUCH_SWIPE;
                        startOffset = touchRow.offset;
                        dispatchCancel(ev);
                        touchRow.setOffset(startOffset + (int) dx);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int state = touchState;
                touchState = TOUCH_IDLE;
                if (state == TOUCH_SWALLOW) {
                    return true;
                }
                if (state == TOUCH_SWIPE) {
                    boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && touchRow.offset < -touchRow.menuWidth() / 2;
                    if (open) {
                        // This stub moves the row straight to its final offset, whereas the
                        // library scrolls the menu open or shut with an animation.
                        touchRow.setOffset(-touchRow.menuWidth());
                        openRow = touchRow;
                    } else {
                        touchRow.setOffset(0);
                        if (openRow == touchRow) {
                            openRow = null;
                        }
                    }
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void dispatchCancel(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private MenuRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    private void closeOpenRow() {
        if (openRow != null) {
            openRow.setOffset(0);
            openRow = null;
        }
    }

    /** Builds the row's menu from the creator once; true when the row has menu items. */
    private boolean buildMenu(MenuRow row) {
        if (row.menu == null && menuCreator != null) {
            SwipeMenu menu = new SwipeMenu();
            menuCreator.create(menu);
            row.setMenu(menu);
        }
        return row.menu != null && !row.menu.items().isEmpty();
    }

    private void onMenuItemClicked(MenuRow row, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            row.setOffset(0);
            if (openRow == row) {
                openRow = null;
            }
        }
    }

    /** One list row: the caller's row view, with the menu laid out just past its right edge. */
    private class MenuRow extends ViewGroup {
        View content;
        SwipeMenu menu;
        LinearLayout menuView;
        int position;
        int offset;

        MenuRow(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            content = view;
            addView(view, 0);
        }

        void setMenu(SwipeMenu swipeMenu) {
            menu = swipeMenu;
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            float density = getResources().getDisplayMetrics().density;
            for (int i = 0; i < swipeMenu.items().size(); i++) {
                SwipeMenuItem item = swipeMenu.items().get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background());
                if (item.title() != null) {
                    button.setText(item.title());
                }
                button.setTextColor(item.titleColor());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize());
                if (item.icon() != 0) {
                    button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon(), 0, 0);
                }
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClicked(MenuRow.this, index);
                    }
                });
                // This stub turns a width left at 0 into 60dp, whereas the library lays each item
                // out at its set width, so a 0 width there gives the item none.
                int width = item.width() > 0 ? item.width() : (int) (60 * density);
                menuView.addView(button, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
            }
            addView(menuView);
        }

        int menuWidth() {
            if (menu == null) {
                return 0;
            }
            int sum = 0;
            for (int i = 0; i < menuView.getChildCount(); i++) {
                sum += menuView.getChildAt(i).getLayoutParams().width;
            }
            return sum;
        }

        /** Left edge of the menu, relative to this row. */
        int menuLeft() {
            return getWidth() + offset;
        }

        void setOffset(int newOffset) {
            offset = Math.max(-menuWidth(), Math.min(0, newOffset));
            if (getWidth() > 0) {
                placeChildren(getWidth(), getHeight());
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeightSpec = heightMeasureSpec;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (lp != null && lp.height > 0) {
                contentHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
            int height = content.getMeasuredHeight();
            if (menuView != null) {
                menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            placeChildren(r - l, b - t);
        }

        private void placeChildren(int width, int height) {
            content.layout(offset, 0, offset + width, height);
            if (menuView != null) {
                menuView.layout(width + offset, 0, width + offset + menuWidth(), height);
            }
        }
    }

    /** Wraps each of the caller's rows in a MenuRow; everything else is the caller's adapter. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = inner.getView(position, row == null ? null : row.content, parent);
            if (row == null) {
                row = new MenuRow(getContext());
            }
            row.setContent(content);
            row.position = position;
            if (openRow == row) {
                openRow = null;
            }
            buildMenu(row);
            row.setOffset(0);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }
    }
}
