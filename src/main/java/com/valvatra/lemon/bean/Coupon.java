/*
 * Carries one coupon as read-only values; money amounts and times are text, while use and expiry
 * are primitive booleans.
 */
package com.valvatra.lemon.bean;

/**
 * A coupon of the user (MyCouponInterface/MyCoupon).
 */
public class Coupon {
    private String name;
    private String needmoney;
    private String money;
    private String desc;
    private String starttime;
    private String endtime;
    /**
     * A primitive boolean, so it is never null and reads false when never assigned.
     */
    private boolean usestate;
    private boolean overdue;

    public String getName() {
        return name;
    }

    public String getNeedmoney() {
        return needmoney;
    }

    public String getMoney() {
        return money;
    }

    public String getDesc() {
        return desc;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public boolean isUsestate() {
        return usestate;
    }

    /**
     * The getter is spelled isoverdue in lower case, so callers must use that exact name.
     */
    public boolean isoverdue() {
        return overdue;
    }
}
