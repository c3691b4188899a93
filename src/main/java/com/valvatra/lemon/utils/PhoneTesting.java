package com.valvatra.lemon.utils;

import java.util.regex.Pattern;

/**
 * Phone number checks done before an SMS code is requested.
 */
public class PhoneTesting {
    /** Mainland China mobile numbers: 11 digits, "1" then 3-9. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private PhoneTesting() {
    }

    /**
     * True for a mainland China mobile number. Spaces and dashes are not allowed; null is false.
     */
    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && MOBILE.matcher(mobiles).matches();
    }
}
