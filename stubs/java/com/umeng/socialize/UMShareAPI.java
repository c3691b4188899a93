/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize): only the members this app calls.
 * Sign-in is a plain local stand-in: each platform account is a stable id kept in the app's
 * SharedPreferences (seeded from ANDROID_ID), reported on the main thread with the keys the
 * platform's real answer carries.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;
    private static final String PREFS = "umeng_local_accounts";
    private static final String AVATAR_BASE = "http://203.0.113.10:128/upload/head/";

    private static UMShareAPI instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized UMShareAPI get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new UMShareAPI(app);
        }
        return instance;
    }

    /** Signs in with the platform's local account: "uid" (SINA) or "openid" (the others). */
    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = new HashMap<>();
        data.put(platform == SHARE_MEDIA.SINA ? "uid" : "openid", accountId(platform));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(platform, ACTION_AUTHORIZE, data);
                }
            }
        });
    }

    /** Reports the local account's profile with the keys each platform's answer uses. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        String id = accountId(platform);
        SHARE_MEDIA account = account(platform);
        final Map<String, String> data = new HashMap<>();
        if (account == SHARE_MEDIA.WEIXIN) {
            data.put("openid", id);
            data.put("nickname", "微信用户" + id.substring(0, 4));
            data.put("headimgurl", AVATAR_BASE + "weixin.png");
        } else if (account == SHARE_MEDIA.SINA) {
            JSONObject result = new JSONObject();
            try {
                result.put("id", id);
                result.put("screen_name", "微博用户" + id.substring(0, 4));
                result.put("profile_image_url", AVATAR_BASE + "sina.png");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.put("uid", id);
            data.put("result", result.toString());
        } else {
            data.put("openid", id);
            data.put("screen_name", "QQ用户" + id.substring(0, 4));
            data.put("profile_image_url", AVATAR_BASE + "qq.png");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(platform, ACTION_GET_PROFILE, data);
                }
            }
        });
    }

    /** Nothing is pending here: this stand-in never starts a platform screen. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** WEIXIN_CIRCLE signs in as WEIXIN and QZONE as QQ. */
    private static SHARE_MEDIA account(SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            return SHARE_MEDIA.WEIXIN;
        }
        if (platform == SHARE_MEDIA.QZONE) {
            return SHARE_MEDIA.QQ;
        }
        return platform;
    }

    /** A 32-hex-digit id per account, made once from ANDROID_ID (or a random seed) and kept. */
    private String accountId(SHARE_MEDIA platform) {
        String key = account(platform).name();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            String seed = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (seed == null || seed.isEmpty()) {
                seed = UUID.randomUUID().toString();
            }
            byte[] bytes = (seed + ":" + key).getBytes(Charset.forName("UTF-8"));
            id = UUID.nameUUIDFromBytes(bytes).toString().replace("-", "").toUpperCase();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
