/*
 * Stand-in for the Android-PickerView library (com.bigkoo.pickerview): only the members this app
 * calls. show() opens a dialog with year, month and day wheels (NumberPickers); its confirm button
 * reports the chosen date to the OnTimeSelectListener.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    /** The fields the picker shows. */
    public enum Type {
        YEAR_MONTH_DAY
    }

    /** Told the chosen date when the dialog is confirmed. */
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Context context;
    private final Type type;
    private int startYear;
    private int endYear;
    private Date time = new Date();
    private boolean cyclic;
    private boolean cancelable = true;
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type) {
        this.context = context;
        this.type = type;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        startYear = year - 100;
        endYear = year + 100;
    }

    /** The years the year wheel offers, both ends included. */
    public void setRange(int startYear, int endYear) {
        this.startYear = Math.min(startYear, endYear);
        this.endYear = Math.max(startYear, endYear);
    }

    /** The date the wheels show when the dialog opens. */
    public void setTime(Date date) {
        time = date == null ? new Date() : date;
    }

    /** Whether the wheels wrap around from their last value to their first. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /** Whether back or a tap outside dismisses the dialog. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the library, whose picker slides up over the bottom of the window as a panel of wheel
     * views, this stub shows three NumberPickers inside an AlertDialog.
     */
    public void show() {
        Calendar start = Calendar.getInstance();
        start.setTime(time);
        int year = Math.max(startYear, Math.min(endYear, start.get(Calendar.YEAR)));

        final NumberPicker yearPicker = wheel(startYear, endYear, year);
        final NumberPicker monthPicker = wheel(1, 12, start.get(Calendar.MONTH) + 1);
        final NumberPicker dayPicker = wheel(1, daysIn(year, monthPicker.getValue()),
                start.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dayPicker.setMaxValue(daysIn(yearPicker.getValue(), monthPicker.getValue()));
            }
        };
        yearPicker.setOnValueChangedListener(fixDays);
        monthPicker.setOnValueChangedListener(fixDays);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        wheels.addView(yearPicker, lp);
        wheels.addView(monthPicker, new LinearLayout.LayoutParams(lp));
        wheels.addView(dayPicker, new LinearLayout.LayoutParams(lp));

        new AlertDialog.Builder(context)
                .setView(wheels)
                .setCancelable(cancelable)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.clear();
                        chosen.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
                        time = chosen.getTime();
                        if (listener != null) {
                            listener.onTimeSelect(time);
                        }
                    }
                })
                .show();
    }

    private NumberPicker wheel(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(cyclic);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private static int daysIn(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
