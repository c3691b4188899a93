package com.valvatra.lemon.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Measures and empties the app's cache directories.
 */
public class DataCleanManager {

    private DataCleanManager() {
    }

    /**
     * The size of everything under the file or directory as readable text, such as "0.0Byte",
     * "12.3KB" or "1.2MB".
     */
    public static String getCacheSize(File file) throws Exception {
        return getFormatSize(getFolderSize(file));
    }

    /**
     * Deletes the contents of the internal cache directory and, when mounted, of the external
     * one. The directories themselves stay.
     */
    public static void cleanNowCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * Bytes under 1 KB are shown as "Byte", then KB, MB, GB and TB with one decimal.
     */
    private static String getFormatSize(double size) {
        if (size < 1024) {
            return oneDecimal(size) + "Byte";
        }
        double kiloByte = size / 1024;
        if (kiloByte < 1024) {
            return oneDecimal(kiloByte) + "KB";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1024) {
            return oneDecimal(megaByte) + "MB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1024) {
            return oneDecimal(gigaByte) + "GB";
        }
        return oneDecimal(gigaByte / 1024) + "TB";
    }

    private static String oneDecimal(double value) {
        return new BigDecimal(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }
}
