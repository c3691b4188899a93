/*
 * Carries one cart row; only count and the tick have setters, so they can change after loading
 * while the rest stay read-only.
 */
package com.valvatra.lemon.bean;

/**
 * A cart row (ShoppingCartinterface/GetShopFromShoppingCart). id is the row id, shopid the
 * product id, shopcount the stock; ischecbox is the client-side tick.
 */
public class ShopCar {
    private int id;
    private int shopid;
    /**
     * Quantity is text, and setCount takes text too, so callers format the new number themselves.
     */
    private String count;
    private String shopcount;
    private String ssignprice;
    private String srealprice;
    private String sname;
    private String sshowimg;
    /**
     * A primitive boolean, so every row starts unticked until setIschecbox is called.
     */
    private boolean ischecbox;

    public int getId() {
        return id;
    }

    public int getShopid() {
        return shopid;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getShopcount() {
        return shopcount;
    }

    public String getSsignprice() {
        return ssignprice;
    }

    public String getSrealprice() {
        return srealprice;
    }

    public String getSname() {
        return sname;
    }

    public String getSshowimg() {
        return sshowimg;
    }

    /**
     * The getter is named ischecbox rather than following the get or is pattern, so callers must
     * use that exact name.
     */
    public boolean ischecbox() {
        return ischecbox;
    }

    public void setIschecbox(boolean ischecbox) {
        this.ischecbox = ischecbox;
    }
}
