package com.valvatra.lemon.bean;

/**
 * A left-hand category name (ShopTypeinterface/ShopType leftlist).
 */
public class CategoryLeft {
    private String typename;

    public String getTypename() {
        return typename;
    }
}
