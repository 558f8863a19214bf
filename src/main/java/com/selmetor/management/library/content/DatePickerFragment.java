/*
 * Dialog fragment showing a date picker that starts on the date stored in its arguments, or on
 * today when there are none. setupDatePicker fills those arguments from a Date, or from text
 * parsed with the device's date format, and setDateTextView writes a picked date back as text in
 * that same format. The listener is passed to the dialog when it is built, so it must be set
 * before the dialog is created.
 */
package com.selmetor.management.library.content;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.selmetor.management.library.SelmetorApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
{
    /**
     * Months are stored zero-based, as Calendar.MONTH returns them and DatePickerDialog expects.
     */
    public static final String KEY_YEAR = "year";
    public static final String KEY_MONTH = "month";
    public static final String KEY_DAY = "day";

    private DatePickerDialog.OnDateSetListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        int year;
        int day;
        int month;

        Bundle arguments = getArguments();
        // Without arguments the picker opens on today's date.
        if (arguments == null) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            day = c.get(Calendar.DAY_OF_MONTH);
            month = c.get(Calendar.MONTH);
        } else {
            // Bundle.getInt returns 0 for a missing key, so partial arguments yield year, month or
            // day 0.
            year = arguments.getInt(KEY_YEAR);
            month = arguments.getInt(KEY_MONTH);
            day = arguments.getInt(KEY_DAY);
        }
        Activity activity = getActivity();
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, month, day);
        return dialog;
    }


    public DatePickerDialog.OnDateSetListener getListener() {
        return listener;
    }


    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }


    @Override
    public void onAttach(Activity activity) {
        
        super.onAttach(activity);
    }
    
    public void setupDatePicker(String origDateText) {
        Date dueOn = null;
        // Empty text leaves the arguments unchanged, and so does unparseable text, because the
        // swallowed ParseException leaves dueOn null.
        if (!TextUtils.isEmpty(origDateText)) {
            try {
                dueOn = extractDate(origDateText);
            } catch (ParseException e) {
            }
            setupDatePicker(dueOn);
        }
        
    }
    
    public void setupDatePicker(Date dueOn) {
        if (dueOn != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dueOn);
            int extractedMonth = calendar.get(Calendar.MONTH);
            int extractedYear = calendar.get(Calendar.YEAR);
            int extractedDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Call this before the fragment is shown, since setArguments cannot be called once the
            // fragment's state has been saved.
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_MONTH, extractedMonth);
            bundle.putInt(KEY_YEAR, extractedYear);
            bundle.putInt(KEY_DAY, extractedDay);
            setArguments(bundle);
        }
    }
    
    public Date extractDate(String dueDateText) throws ParseException {
        Context context = SelmetorApplication.getContext();
        // The device's short date format is locale-dependent; text written by setDateTextView uses
        // the same format, so it parses back.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        Date date = dateFormat.parse(dueDateText);
        return date;
    }

    public static void setDateTextView(TextView dueOnTextView, int year, int monthOfYear, int dayOfMonth) {
        
        final Locale locale = Locale.getDefault();
        final Calendar  cal = Calendar.getInstance(locale);
        // monthOfYear is zero-based, as the picker's callback delivers it; the hour and minute
        // stay at the current time and are dropped by the date format.
        cal.set(year, monthOfYear, dayOfMonth);
        final Date resolvedDay = cal.getTime();
        Context context = SelmetorApplication.getContext();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String dueDateText = dateFormat.format(resolvedDay);
        dueOnTextView.setText(dueDateText);
    }
    
}
