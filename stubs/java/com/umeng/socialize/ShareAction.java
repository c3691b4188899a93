/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize): only the members this app calls.
 * open() shows a board (an AlertDialog list) of the display-list platforms; picking one shares
 * the content there (logged; no platform client is present) and reports onResult on the main
 * thread. share() does the same for the platform set with setPlatform.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareAction {
    private static final String TAG = "ShareAction";

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA[] displayList;
    private String text;
    private String title;
    private String targetUrl;
    private UMImage media;
    private final List<UMShareListener> listeners = new ArrayList<>();
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    /** The listeners told the outcome of a share picked on the board. */
    public ShareAction setListenerList(UMShareListener... list) {
        listeners.clear();
        if (list != null) {
            listeners.addAll(Arrays.asList(list));
        }
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** Shows the share board; the platform picked is shared to and reported to the listeners. */
    public void open() {
        final SHARE_MEDIA[] shown = displayList != null && displayList.length > 0 ? displayList : SHARE_MEDIA.values();
        String[] labels = new String[shown.length];
        for (int i = 0; i < shown.length; i++) {
            labels[i] = label(shown[i]);
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<UMShareListener> targets = new ArrayList<>(listeners);
                        if (callback != null && !targets.contains(callback)) {
                            targets.add(callback);
                        }
                        shareTo(shown[which], targets);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Shares to the platform set with setPlatform and reports to the callback. */
    public void share() {
        List<UMShareListener> targets = new ArrayList<>(listeners);
        if (callback != null && !targets.contains(callback)) {
            targets.add(callback);
        }
        shareTo(platform, targets);
    }

    private void shareTo(final SHARE_MEDIA target, final List<UMShareListener> targets) {
        final Throwable error = target == null ? new IllegalStateException("no platform set") : null;
        if (target != null) {
            Log.i(TAG, "share to " + target + ": title=" + title + ", text=" + text
                    + ", url=" + targetUrl + ", media=" + media);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UMShareListener l : targets) {
                    if (l == null) {
                        continue;
                    }
                    if (error != null) {
                        l.onError(target, error);
                    } else {
                        l.onResult(target);
                    }
                }
            }
        });
    }

    private static String label(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
                return "微信";
            case WEIXIN_CIRCLE:
                return "微信朋友圈";
            case SINA:
                return "新浪微博";
            case QQ:
                return "QQ";
            case QZONE:
                return "QQ空间";
            default:
                return platform.toString();
        }
    }
}
