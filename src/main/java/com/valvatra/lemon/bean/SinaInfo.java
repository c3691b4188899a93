package com.valvatra.lemon.bean;

/**
 * The Sina Weibo profile returned by the share SDK (its "result" JSON).
 */
public class SinaInfo {
    private String screen_name;
    private String profile_image_url;

    public String getScreen_name() {
        return screen_name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }
}
