/*
 * Carries one product question with its answers nested as a list of Answerlist.
 */
package com.valvatra.lemon.bean;

import java.util.List;

/**
 * A product consultation with its answers (Shopinterface/ShopDetail shopconsult,
 * ShopConsultInterface/GetShopConsultList).
 */
public class Shopconsult {
    private String username;
    private String content;
    private String time;
    /**
     * May be null when never assigned, so callers should check before iterating.
     */
    private List<Answerlist> answerlist;

    public String getUsername() {
        return username;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the held list itself, so a caller's changes show up here.
     */
    public List<Answerlist> getAnswerlist() {
        return answerlist;
    }
}
