/*
 * Carries one search result as read-only values.
 */
package com.valvatra.lemon.bean;

/**
 * A search result (ShopInterface/ShopList). shopcount is the sold count.
 */
public class SearchShop {
    /**
     * A primitive int, so it reads 0 when never assigned.
     */
    private int id;
    private String shopname;
    private String shoprealprice;
    /**
     * The sold count is text, so it must be parsed before sorting or summing.
     */
    private String shopcount;
    private String shopsmallimg;

    public int getId() {
        return id;
    }

    public String getShopname() {
        return shopname;
    }

    public String getShoprealprice() {
        return shoprealprice;
    }

    public String getShopcount() {
        return shopcount;
    }

    public String getShopsmallimg() {
        return shopsmallimg;
    }
}
