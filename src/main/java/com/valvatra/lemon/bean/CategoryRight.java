package com.valvatra.lemon.bean;

/**
 * A right-hand category tile (ShopTypeinterface/ShopType rightlist). id is the type id.
 */
public class CategoryRight {
    private int id;
    private String typename;
    private String typeimg;

    public int getId() {
        return id;
    }

    public String getTypename() {
        return typename;
    }

    public String getTypeimg() {
        return typeimg;
    }
}
