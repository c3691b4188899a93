/*
 * Holds one saved address as read-only values: every field is private and exposed only through a
 * getter, with no setters or logic.
 */
package com.valvatra.lemon.bean;

/**
 * A saved delivery address (MailingAddressInterface/GetUserAddress). iscurrent is "true" or
 * "false".
 */
public class Address {
    private int id;
    private String username;
    private String userphone;
    private String area;
    private String address;
    /**
     * Kept as text, so callers compare it with the string "true" rather than reading a boolean.
     */
    private String iscurrent;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getUserphone() {
        return userphone;
    }

    public String getArea() {
        return area;
    }

    public String getAddress() {
        return address;
    }

    public String getIscurrent() {
        return iscurrent;
    }
}
