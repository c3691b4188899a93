/*
 * Gathers the figures for the user's summary page as read-only text values, each exposed only
 * through a getter.
 */
package com.valvatra.lemon.bean;

/**
 * The "my" page summary (MemberInterface/MyAbout). code is the user's own invite code.
 */
public class Myinfo {
    private String realname;
    private String headimg;
    /**
     * These counts and the points total are text, so they must be parsed before any arithmetic.
     */
    private String newcount;
    private String newordercount;
    private String integral;
    private String couponcount;
    private String cardcount;
    /**
     * Null when never assigned, so callers should check before showing or sharing it.
     */
    private String code;

    public String getRealname() {
        return realname;
    }

    public String getHeadimg() {
        return headimg;
    }

    public String getNewcount() {
        return newcount;
    }

    public String getNewordercount() {
        return newordercount;
    }

    public String getIntegral() {
        return integral;
    }

    public String getCouponcount() {
        return couponcount;
    }

    public String getCardcount() {
        return cardcount;
    }

    public String getCode() {
        return code;
    }
}
