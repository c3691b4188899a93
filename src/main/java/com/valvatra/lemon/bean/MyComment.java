/*
 * Carries one comment the user wrote, with the product it belongs to, as read-only text values.
 */
package com.valvatra.lemon.bean;

/**
 * A comment the user wrote (ShopCommentInterface/MyShopCommentList).
 */
public class MyComment {
    /**
     * The product id is text here, so it must be parsed before use where an int is needed.
     */
    private String shopid;
    private String shopname;
    private String comment;
    private String time;
    private String shoprealprice;
    /**
     * The star level is text as well, so it must be parsed before any numeric use.
     */
    private String starlevel;
    private String shopimg;

    public String getShopid() {
        return shopid;
    }

    public String getShopname() {
        return shopname;
    }

    public String getComment() {
        return comment;
    }

    public String getTime() {
        return time;
    }

    public String getShoprealprice() {
        return shoprealprice;
    }

    public String getStarlevel() {
        return starlevel;
    }

    public String getShopimg() {
        return shopimg;
    }
}
