/*
 * Carries one full order as read-only values: its number and state, payment and discount, both
 * price totals, the delivery contact, and its products as a nested list of OrderdetailShop.
 */
package com.valvatra.lemon.bean;

import java.util.List;

/**
 * One order in full (OrderInterface/MyOrderDetail).
 */
public class OrderDetailInfo {
    private int id;
    private String ordernumber;
    private String orderstate;
    private String paytype;
    /**
     * The discount kind and amount are both text, so any sum with the prices needs them parsed
     * first.
     */
    private String downtype;
    private String downmoney;
    /**
     * Two separate price totals are held as text, so neither is derived from the other here.
     */
    private String signprice;
    private String realprice;
    private String paytime;
    private String uname;
    private String uaddress;
    private String uphone;
    private List<OrderdetailShop> shoplist;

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

    public String getDowntype() {
        return downtype;
    }

    public String getDownmoney() {
        return downmoney;
    }

    public String getSignprice() {
        return signprice;
    }

    public String getRealprice() {
        return realprice;
    }

    public String getPaytime() {
        return paytime;
    }

    public String getUname() {
        return uname;
    }

    public String getUaddress() {
        return uaddress;
    }

    public String getUphone() {
        return uphone;
    }

    /**
     * Returns the held list itself, so a caller's changes show up in this order; it is null if
     * never assigned.
     */
    public List<OrderdetailShop> getShoplist() {
        return shoplist;
    }
}
