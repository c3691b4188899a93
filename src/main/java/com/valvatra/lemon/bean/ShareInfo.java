/*
 * Carries the text, image and link of a product share as read-only values.
 */
package com.valvatra.lemon.bean;

/**
 * What a product share carries (ShopInterface/ShopShare).
 */
public class ShareInfo {
    private String shopname;
    private String shopsummary;
    private String shopimg;
    /**
     * Null when never assigned, so callers should check it before building a share.
     */
    private String linkurl;

    public String getShopname() {
        return shopname;
    }

    public String getShopsummary() {
        return shopsummary;
    }

    public String getShopimg() {
        return shopimg;
    }

    public String getLinkurl() {
        return linkurl;
    }
}
