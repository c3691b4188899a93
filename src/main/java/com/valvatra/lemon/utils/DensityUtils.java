package com.valvatra.lemon.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversion for sizes given in code.
 */
public class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Converts dp to whole pixels for this screen's density.
     */
    public static int dp2px(Context context, float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
                context.getResources().getDisplayMetrics());
    }
}
