package com.renvomex.jinlebao.ui.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker that opens on the given date and reports the picked one to the listener.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
            int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }
}
