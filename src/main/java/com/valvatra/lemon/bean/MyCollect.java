package com.valvatra.lemon.bean;

/**
 * A followed product (MyCareInterface/GetMyCare). sshopid is the product id in text form.
 */
public class MyCollect {
    private String sshopid;
    private String sname;
    private String srealprice;
    private String sshowimg;

    public String getSshopid() {
        return sshopid;
    }

    public String getSname() {
        return sname;
    }

    public String getSrealprice() {
        return srealprice;
    }

    public String getSshowimg() {
        return sshowimg;
    }
}
