/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize): only the members this app calls.
 * An image to share, given by URL. The Context is not touched (callers build it in a field
 * initialiser, before their Activity is set up).
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "UMImage(" + url + ")";
    }
}
