package com.valvatra.lemon.bean;

/**
 * One product of an order in the order lists (MyOrder.shoplist). id is the product id.
 */
public class ApplyingShops {
    private int id;
    private String name;
    private int count;
    private String shopsignprice;
    private String shoprealprice;
    private String shopimg;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getShopsignprice() {
        return shopsignprice;
    }

    public String getShoprealprice() {
        return shoprealprice;
    }

    public String getShopimg() {
        return shopimg;
    }
}
