/*
 * Loads an asset into memory in 4 KB chunks and decodes it as UTF-8, turning any read failure into
 * an empty string so callers never get null.
 */
package com.valvatra.lemon.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files from the app's assets.
 */
public class AssetsUtils {

    private AssetsUtils() {
    }

    /**
     * The whole asset as UTF-8 text, or "" when it cannot be read.
     */
    public static String readText(Context context, String assetPath) {
        // Declared before the try so the finally block can close it.
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // A read may return fewer bytes than the buffer holds, so only len bytes are copied
            // each pass.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding after all bytes are in keeps a multi-byte character split across two reads
            // intact.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Stays null when open itself threw, leaving nothing to close.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
