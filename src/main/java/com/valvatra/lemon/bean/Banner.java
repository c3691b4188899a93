package com.valvatra.lemon.bean;

/**
 * The image under the home carousel (Shopinterface/FirstPage banner).
 */
public class Banner {
    private String url;

    public String getUrl() {
        return url;
    }
}
