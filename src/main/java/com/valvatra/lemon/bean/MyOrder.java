/*
 * Carries one order as read-only values, with its products nested as a list of ApplyingShops.
 */
package com.valvatra.lemon.bean;

import java.util.List;

/**
 * An order in the order lists (OrderInterface/GetMyOrder). orderstate is "1", "3", "4" or "5".
 */
public class MyOrder {
    private int id;
    private String ordernumber;
    /**
     * Kept as text, so states are compared as strings such as "1", not as numbers.
     */
    private String orderstate;
    private String paytype;
    private String realprice;
    private String desc;
    private List<ApplyingShops> shoplist;

    public int getId() {
        return id;
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public String getOrderstate() {
        return orderstate;
    }

    public String getPaytype() {
        return paytype;
    }

    public String getRealprice() {
        return realprice;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the held list itself, so a caller's changes show up in this order; it is null if
     * never assigned.
     */
    public List<ApplyingShops> getShoplist() {
        return shoplist;
    }
}
