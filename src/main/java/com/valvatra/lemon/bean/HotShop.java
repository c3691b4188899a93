package com.valvatra.lemon.bean;

/**
 * A product of the home grid (Shopinterface/FirstPage hotshop). allcount is the sold count.
 */
public class HotShop {
    private int id;
    private String shopname;
    private String price;
    private String allcount;
    private String shopsmallimg;

    public int getId() {
        return id;
    }

    public String getShopname() {
        return shopname;
    }

    public String getPrice() {
        return price;
    }

    public String getAllcount() {
        return allcount;
    }

    public String getShopsmallimg() {
        return shopsmallimg;
    }
}
