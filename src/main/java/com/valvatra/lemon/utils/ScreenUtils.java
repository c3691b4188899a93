/*
 * Gives the screen height in pixels, read from the window manager's default display, or from the
 * resources' display metrics when no window manager is returned.
 */
package com.valvatra.lemon.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size helpers.
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.heightPixels;
        }
        // Reached only when getSystemService returned null.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
