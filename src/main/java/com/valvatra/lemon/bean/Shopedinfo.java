package com.valvatra.lemon.bean;

/**
 * A product of an order preview (OrderInterface/OrderShow shoplist). id is the product id.
 */
public class Shopedinfo {
    private int id;
    private String shopname;
    private String price;
    private String realprice;
    private int count;

    public int getId() {
        return id;
    }

    public String getShopname() {
        return shopname;
    }

    public String getPrice() {
        return price;
    }

    public String getRealprice() {
        return realprice;
    }

    public int getCount() {
        return count;
    }
}
