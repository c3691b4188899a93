/*
 * Carries one delivery tracking record as read-only text values.
 */
package com.valvatra.lemon.bean;

/**
 * A delivery tracking record (FastMailInterface/GetFastMail).
 */
public class PostInfo {
    private String recordtime;
    private String content;
    /**
     * The tracking number is repeated on each record rather than held once.
     */
    private String fmnumber;

    public String getRecordtime() {
        return recordtime;
    }

    public String getContent() {
        return content;
    }

    public String getFmnumber() {
        return fmnumber;
    }
}
