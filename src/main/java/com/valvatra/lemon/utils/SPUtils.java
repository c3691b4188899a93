package com.valvatra.lemon.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences helpers over one file. Values are stored by their runtime type (String,
 * Integer, Boolean, Float or Long); get returns the stored type, chosen by the type of the
 * default value.
 */
public class SPUtils {
    /** The one preferences file the app uses. */
    public static final String FILE_NAME = "lemon_data";

    private SPUtils() {
    }

    /**
     * Stores the value under the key. A null value removes the key; any other type is stored as
     * its toString().
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (object == null) {
            editor.remove(key);
        } else if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        editor.commit();
    }

    /**
     * Reads the key as the type of the default value, which is returned when the key is absent.
     * A null default reads a String.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = prefs(context);
        if (!sp.contains(key)) {
            return defaultObject;
        }
        try {
            if (defaultObject == null || defaultObject instanceof String) {
                return sp.getString(key, (String) defaultObject);
            } else if (defaultObject instanceof Integer) {
                return sp.getInt(key, (Integer) defaultObject);
            } else if (defaultObject instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultObject);
            } else if (defaultObject instanceof Float) {
                return sp.getFloat(key, (Float) defaultObject);
            } else if (defaultObject instanceof Long) {
                return sp.getLong(key, (Long) defaultObject);
            }
        } catch (ClassCastException e) {
            // The key holds another type than the default's: answer the default.
            return defaultObject;
        }
        return defaultObject;
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
