package com.valvatra.lemon.bean;

/**
 * A home carousel page (Shopinterface/FirstPage topShopTypeList).
 */
public class TopList {
    private String typeimg;

    public String getTypeimg() {
        return typeimg;
    }
}
