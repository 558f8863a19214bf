/*
 * Shows a date picker dialog that starts at the date in the fragment arguments, or at today when
 * no arguments are set. Callers fill the arguments through setupDatePicker, from a Date or from
 * text, before the dialog is created. The picked date goes to the listener given to setListener.
 * The static setDateTextView writes a picked date as text in the device's short date format, the
 * same format extractDate parses.
 */
package com.selmetor.management.library.content;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.TextView;

import com.selmetor.management.library.SelmetorApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerSupportFragment extends DialogFragment {
	// make some constants
	public static final String	KEY_YEAR	= "year";
	public static final String	KEY_MONTH	= "month";
	public static final String	KEY_DAY		= "day";
	private DatePickerDialog.OnDateSetListener	listener;
	
	// constructor
	public DatePickerSupportFragment()
	{}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		int year, day, month;
		// With no arguments the picker starts at today. setupDatePicker sets arguments only for a
		// non-null date, so text that fails to parse also ends up here.
		if (args == null) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			day = c.get(Calendar.DAY_OF_MONTH);
			month = c.get(Calendar.MONTH);
		}
		else {
			// Use the given data as the default date in the picker
			year = args.getInt(KEY_YEAR);
			// The month is the zero-based Calendar month that DatePickerDialog expects, e.g. 11
			// for December.
			month = args.getInt(KEY_MONTH);
			day = args.getInt(KEY_DAY);
		}
		Activity activity = getActivity();
		return new DatePickerDialog(activity, listener, year, month, day);
	}

	public DatePickerDialog.OnDateSetListener getListener()
	{
		return listener;
	}

	public void setListener(DatePickerDialog.OnDateSetListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	public void setupDatePicker(String origDateText)
	{
		Date dueOn = null;
		if (!TextUtils.isEmpty(origDateText)) {
			try {
				dueOn = extractDate(origDateText);
			} catch (ParseException e) {
				// if fails we just start without a date
			}
			// This runs even when parsing failed. The null date then leaves the arguments
			// untouched. Empty text skips both steps.
			setupDatePicker(dueOn);
		}
	}

	public void setupDatePicker(Date dueOn)
	{
		if (dueOn != null) {
			final Calendar c = Calendar.getInstance();
			c.setTime(dueOn);
			int month = c.get(Calendar.MONTH);
			int year = c.get(Calendar.YEAR);
			int day = c.get(Calendar.DAY_OF_MONTH);
			Bundle bun = new Bundle();
			bun.putInt(KEY_MONTH, month);
			bun.putInt(KEY_YEAR, year);
			bun.putInt(KEY_DAY, day);
			setArguments(bun);
		}
	}

	public Date extractDate(String dueDateText) throws ParseException
	{
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SelmetorApplication.getContext());
		Date date = dateFormat.parse(dueDateText);
		return date;
	}

	public static void setDateTextView(TextView dateTextView, int year, int monthOfYear, int dayOfMonth)
	{
		Locale locale = Locale.getDefault();
		Calendar cal = Calendar.getInstance(locale);
		// Only the date fields change and the time of day stays at the current time, which the
		// date-only format ignores.
		cal.set(year, monthOfYear, dayOfMonth);
		Date date = cal.getTime();
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SelmetorApplication.getContext());
		String dateStr = dateFormat.format(date);
		dateTextView.setText(dateStr);
	}
}
