package com.valvatra.lemon.bean;

/**
 * One answer to a product consultation (Shopconsult.answerlist).
 */
public class Answerlist {
    private String content;
    private String time;

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
