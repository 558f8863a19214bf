/*
 * Shows a TimePickerDialog that starts at the hour and minute given in the arguments, or at the
 * current time when there are no arguments, and passes the chosen time to the listener set on the
 * fragment.
 */
package com.selmetor.management.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Dialog fragment for picking a time.
 */
public class TimePickerFramgent extends DialogFragment {

	public static final String KEY_HOUR = "hour";
	public static final String KEY_MINUTE = "minute";

	private TimePickerDialog.OnTimeSetListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int hour, min;

		Bundle arguments = getArguments();
		if(arguments == null) {
			Calendar cal = Calendar.getInstance();
			hour = cal.get(Calendar.HOUR_OF_DAY);
			min = cal.get(Calendar.MINUTE);
		} else {
			// A missing key reads as 0, so arguments without these keys start the dialog at 00:00.
			hour = arguments.getInt(KEY_HOUR);
			min = arguments.getInt(KEY_MINUTE);
		}

		Activity activity = getActivity();

		// false selects the 12-hour view. The listener is read here, so setListener must be called
		// before the dialog is created.
		TimePickerDialog timePickerDialog = new TimePickerDialog(activity, listener, hour, min, false);
		return timePickerDialog;
	}

	public TimePickerDialog.OnTimeSetListener getListener() {
		return listener;
	}

	public void setListener(TimePickerDialog.OnTimeSetListener listener) {
		this.listener = listener;
	}
	
}
