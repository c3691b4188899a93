/*
 * Checks that PhoneFormat.RelPhone removes dashes and spaces, including leading and trailing ones,
 * while keeping a leading plus sign.
 */
package com.valvatra.lemon.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneFormatTest {

    @Test
    public void relPhoneStripsSpacesAndDashes() {
        assertEquals("13800000000", PhoneFormat.RelPhone("138 0000-0000"));
        assertEquals("+8613912345678", PhoneFormat.RelPhone(" +86 139-1234 5678 "));
    }
}
