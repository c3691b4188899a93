package com.valvatra.lemon.bean;

/**
 * A product image (Shopinterface/ShopDetail shopimg).
 */
public class ProductBanner {
    private String shopimg;

    public String getShopimg() {
        return shopimg;
    }
}
