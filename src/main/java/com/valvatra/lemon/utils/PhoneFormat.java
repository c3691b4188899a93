/*
 * Strips spaces and hyphens from phone numbers: "12-34 56" becomes "123456".
 */
package com.valvatra.lemon.utils;

public class PhoneFormat {
    //去除号码中的空格和横线
    public static String RelPhone(String phone) {
        phone = phone.replace(" ", "").replace("-", "");
        return phone;
    }
}
