package com.valvatra.lemon.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helpers. A null message is shown as an empty toast instead of crashing.
 */
public class T {

    private T() {
    }

    public static void showShort(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String message, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, message == null ? "" : message, duration).show();
    }
}
