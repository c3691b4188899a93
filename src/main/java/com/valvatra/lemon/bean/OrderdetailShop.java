package com.valvatra.lemon.bean;

/**
 * A product of an order in full (OrderDetailInfo.shoplist). id is the product id.
 */
public class OrderdetailShop {
    private int id;
    private String shopname;
    private String allrealprice;
    private String shopimg;

    public int getId() {
        return id;
    }

    public String getShopname() {
        return shopname;
    }

    public String getAllrealprice() {
        return allrealprice;
    }

    public String getShopimg() {
        return shopimg;
    }
}
