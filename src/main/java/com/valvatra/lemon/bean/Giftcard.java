/*
 * Carries one gift card as read-only values; the amount and end time are text, state and expiry
 * are booleans.
 */
package com.valvatra.lemon.bean;

/**
 * A gift card of the user (GiftCardInterface/MyGiftCardList).
 */
public class Giftcard {
    private String remark;
    private String money;
    private String endtime;
    /**
     * A primitive boolean, so it reads false when never assigned.
     */
    private boolean state;
    private boolean overdue;

    public String getRemark() {
        return remark;
    }

    public String getMoney() {
        return money;
    }

    public String getEndtime() {
        return endtime;
    }

    public boolean isState() {
        return state;
    }

    public boolean isoverdue() {
        return overdue;
    }
}
