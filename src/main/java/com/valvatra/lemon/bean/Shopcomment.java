/*
 * Carries one product comment as read-only text values.
 */
package com.valvatra.lemon.bean;

/**
 * A product comment (Shopinterface/ShopDetail shopcomment,
 * ShopCommentInterface/GetShopCommentList).
 */
public class Shopcomment {
    private String username;
    private String comment;
    private String time;
    /**
     * The star level is text, so it must be parsed before use as a number.
     */
    private String starlevel;

    public String getUsername() {
        return username;
    }

    public String getComment() {
        return comment;
    }

    public String getTime() {
        return time;
    }

    public String getStarlevel() {
        return starlevel;
    }
}
