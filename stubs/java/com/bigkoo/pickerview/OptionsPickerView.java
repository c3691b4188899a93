/*
 * Stand-in for the Android-PickerView library (com.bigkoo.pickerview): only the members this app
 * uses. The app only declares a field of this type.
 */
package com.bigkoo.pickerview;

public class OptionsPickerView {
}
