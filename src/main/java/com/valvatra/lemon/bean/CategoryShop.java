package com.valvatra.lemon.bean;

/**
 * A product of a category (ShopTypeinterface/GetShopFromShopType shoplist). shopcount is the
 * sold count.
 */
public class CategoryShop {
    private int id;
    private String shopname;
    private String shopcount;
    private String shoprealprice;
    private String shopsmallimg;

    public int getId() {
        return id;
    }

    public String getShopname() {
        return shopname;
    }

    public String getShopcount() {
        return shopcount;
    }

    public String getShoprealprice() {
        return shoprealprice;
    }

    public String getShopsmallimg() {
        return shopsmallimg;
    }
}
