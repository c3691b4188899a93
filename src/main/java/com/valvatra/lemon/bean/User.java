/*
 * Carries the logged-in user as read-only values, each exposed only through a getter.
 */
package com.valvatra.lemon.bean;

/**
 * The logged-in user (memberinterface/userlogin, MemberInterface/GetOtherLogin,
 * memberinterface/GetUserMessage). sex is 0 secret, 1 male, 2 female.
 */
public class User {
    private int id;
    private String loginname;
    private String realname;
    /**
     * A primitive int, so when never assigned it reads 0, the same value as secret.
     */
    private int sex;
    private String birthday;
    private String headimg;

    /**
     * Reads 0 when never assigned.
     */
    public int getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getRealname() {
        return realname;
    }

    public int getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getHeadimg() {
        return headimg;
    }
}
