/*
 * Shows a DatePickerDialog that starts on the date held in the fragment's arguments and reports
 * the picked date to the listener given to setCallback.
 */
package com.dordaro.dollarx.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener callback;

    public void setCallback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments with year, month and day must be set before the dialog is created. The
        // callback must also be set by then, because the dialog takes it only here.
        Bundle args = getArguments();
        return new DatePickerDialog(requireActivity(), callback,
                args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }
}
