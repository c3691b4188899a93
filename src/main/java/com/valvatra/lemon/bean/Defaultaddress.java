/*
 * Holds the address attached to an order preview as read-only values, each exposed only through a
 * getter.
 */
package com.valvatra.lemon.bean;

/**
 * The default address sent with an order preview (OrderInterface/OrderShow defaultaddress).
 */
public class Defaultaddress {
    /**
     * A primitive int, so it reads 0 when never assigned.
     */
    private int id;
    private String uarea;
    private String uaddress;
    private String uname;
    private String uphone;

    public int getId() {
        return id;
    }

    public String getUarea() {
        return uarea;
    }

    public String getUaddress() {
        return uaddress;
    }

    public String getUname() {
        return uname;
    }

    public String getUphone() {
        return uphone;
    }
}
