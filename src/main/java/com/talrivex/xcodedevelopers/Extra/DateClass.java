/*
 * Shows a birthday date picker that opens 25 years before today and only allows dates from 60
 * years ago up to 16 years ago. The chosen date goes to the hosting activity, which is cast to the
 * date-set listener.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talrivex.xcodedevelopers.R;

import java.util.Calendar;

public class DateClass extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The host activity must implement DatePickerDialog.OnDateSetListener, or this cast throws
        // ClassCastException; the zero-based Calendar month is what the dialog expects.
        DatePickerDialog dp=new DatePickerDialog(requireActivity(),  R.style.DialogTheme, (DatePickerDialog.OnDateSetListener) getActivity(), year - 25, month, day);
        dp.setTitle(R.string.select_your_birthday);
        Calendar maxCal = Calendar.getInstance();
        maxCal.add(Calendar.YEAR, -16);
        Calendar minCal = Calendar.getInstance();
        minCal.add(Calendar.YEAR, -60);
        // The initial date, 25 years back, lies between these bounds, so the picker opens on a
        // selectable day.
        dp.getDatePicker().setMaxDate(maxCal.getTimeInMillis());
        dp.getDatePicker().setMinDate(minCal.getTimeInMillis());

        return dp;
    }

}
