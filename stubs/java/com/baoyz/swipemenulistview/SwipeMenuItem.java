/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview): only the members this
 * app calls. One button of a swipe menu: background, width in px, optional title and icon.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width;
    private String title;
    private int titleColor = Color.WHITE;
    private int titleSize = 15;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    /** Title size in sp. */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    /** Drawable resource shown above the title. */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    Context context() {
        return context;
    }

    Drawable background() {
        return background;
    }

    int width() {
        return width;
    }

    String title() {
        return title;
    }

    int titleColor() {
        return titleColor;
    }

    int titleSize() {
        return titleSize;
    }

    int icon() {
        return icon;
    }
}
