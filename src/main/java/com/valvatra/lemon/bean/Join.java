package com.valvatra.lemon.bean;

/**
 * The join-us page (JoinUsInterface/JoinUs): type "1" shows content as HTML, "2" loads url.
 */
public class Join {
    private String type;
    private String content;
    private String url;

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
