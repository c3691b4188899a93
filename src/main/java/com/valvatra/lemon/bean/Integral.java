/*
 * Carries one points record as read-only text values.
 */
package com.valvatra.lemon.bean;

/**
 * A points record (IntegralRecordInterface/MyIntegral).
 */
public class Integral {
    /**
     * Kept as text, so any arithmetic needs a parse first.
     */
    private String score;
    private String remark;
    private String time;

    public String getScore() {
        return score;
    }

    public String getRemark() {
        return remark;
    }

    public String getTime() {
        return time;
    }
}
