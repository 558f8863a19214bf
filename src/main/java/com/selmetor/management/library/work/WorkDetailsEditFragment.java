/*
 * Edit pane for a work's name and due date and time. onResume wires the two icon views to open the
 * date and time pickers and fills the fields from the work given to setWork. getWorkData validates
 * the name, parses the date and time text with the device's locale formats, merges them into one
 * moment and writes it into the Work it is handed. On the first invalid field it shows an error
 * there and returns false. The field views are found lazily by initViews once the fragment's view
 * exists.
 */
package com.selmetor.management.library.work;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.R;
import com.selmetor.management.library.TimePickerFramgent;
import com.selmetor.management.library.content.DatePickerSupportFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WorkDetailsEditFragment extends Fragment {

	private static final String EMPTY = "";

	/*
	 * Target Date
	 */
	private TextView dueDateView;
	/**
	 * Both views stay null until initViews first runs, and the parse-error paths depend on them
	 * being set.
	 */
	private TextView dueTimeView;

	/**
	 * Read only to prefill the fields and preset the time picker; getWorkData writes into its
	 * argument, not into this work.
	 */
	private Work work;
	/**
	 * Holds the last parsed or merged due moment and starts as the fragment's creation time.
	 */
	private Date date = new Date();

	/**
	 * Both picker fragments are created once per instance and shown again on every touch.
	 */
	private DatePickerSupportFragment datePicker = new DatePickerSupportFragment();
	private TimePickerFramgent timePicker = new TimePickerFramgent();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_edit_details, null);

		return view;
	}

	/**
	 * Copies the entered name and due date into the given work.
	 *
	 * @return false if the input is invalid
	 */
	public boolean getWorkData(Work assignment) {
		// Must run before any parse error, because the error paths call setError on the cached
		// views.
		initViews();
		// due date
		String dueDate = getValueFromTextBox(R.id.editWorkDueDate);
		FragmentActivity activity = getActivity();

		// work name
		String workName = getValueFromTextBox(R.id.editWorkName);
		// The name is checked before either date field is parsed, so a missing name is reported
		// first and no due date is written.
		if (null != workName && 0 != workName.length()) {
			assignment.setName(workName);
		} else {
			TextView editName = getTextView(R.id.editWorkName);
			editName.setError(getString(R.string.error_name_missing));
			editName.requestFocus();
			return false;
		}

		// Starts at the current moment. With only a time entered, the result is today at that hour
		// and minute, and seconds and milliseconds are kept from now.
		Calendar finalDate = Calendar.getInstance();
		if (null != dueDate && 0 != dueDate.length()) {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
			try {
				// Parsing a date-only pattern yields midnight, so a date with no time becomes
				// 00:00 of that day.
				date = dateFormat.parse(dueDate);
			} catch (ParseException e) {
				// The message shows the expected pattern, taken from the locale formatter,
				// together with a hint to use the picker.
				dueDateView.setError(getString(R.string.error_date_format, ((SimpleDateFormat) dateFormat).toPattern(), getString(R.string.error_pick_datepicker)));
				dueDateView.requestFocus();
				return false;
			}
			finalDate.setTime(date);

		}

		String dueTime = getValueFromTextBox(R.id.editWorkDueTime);
		if (null != dueTime && 0 != dueTime.length()) {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(activity);
			Date parsedTime = null;
			try {
				parsedTime = dateFormat.parse(dueTime);
			} catch (ParseException e) {
				dueTimeView.setError(getString(R.string.error_time_format, ((SimpleDateFormat) dateFormat).toPattern(), getString(R.string.error_pick_timepicker)));
				dueTimeView.requestFocus();
				return false;
			}
			// Only the hour and minute are copied, and the parsed time's own date part is dropped.
			// For example, a date of 3/5 and a time of 9:15 give that day at 09:15.
			Calendar pickedTime = Calendar.getInstance();
			pickedTime.setTime(parsedTime);
			finalDate.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY));
			finalDate.set(Calendar.MINUTE, pickedTime.get(Calendar.MINUTE));
		}
		// Writes dueOn only when at least one box has text; with both empty, the work's existing
		// due date is left alone.
		if (((null != dueDate && 0 != dueDate.length())) || ((null != dueTime && 0 != dueTime.length()))) {
			date = finalDate.getTime();
			assignment.setDueOn(date);
		}

		return true;
	}

	private void initViews() {
		if (dueDateView == null) {
			dueDateView = getTextView(R.id.editWorkDueDate);
		}
		if (dueTimeView == null) {
			dueTimeView = getTextView(R.id.editWorkDueTime);
		}

	}

	/**
	 * Returns "" for a null or zero-length text, so callers only need the length check.
	 */
	public String getValueFromTextBox(int textBoxId) {
		TextView dueDateView = getTextView(textBoxId);
		CharSequence dueDate = dueDateView.getText();
		if (null != dueDate && 0 != dueDate.length()) {
			return dueDate.toString();
		}
		return EMPTY;
	}

	private TextView getTextView(int textBoxId) {
		TextView view = (TextView) getView().findViewById(textBoxId);
		return view;
	}

	/**
	 * The field is used only to clear its focus; the date picker is shown without any initial
	 * date.
	 */
	public void showDatePickerDialog(int dateField) {
		TextView dueDateView = getTextView(dateField);
		dueDateView.clearFocus();
		FragmentManager fragmentManager = getFragmentManager();
		datePicker.show(fragmentManager, "Pick A Date");

	}

	/**
	 * When the stored work has a due date, its hour and minute are passed as the picker's starting
	 * time. Otherwise the picker keeps whatever arguments it already held.
	 */
	public void showTimePickerDialog(int timeField) {
		final TextView dueTimeView = getTextView(timeField);
		Date dueTime = null;
		if (work != null) {
			dueTime = work.getDueOn();
		}
		if (null != dueTime) {
			Calendar dueTimeCal = Calendar.getInstance();
			dueTimeCal.setTime(dueTime);

			int currentItem = dueTimeCal.get(Calendar.HOUR_OF_DAY);
			int currentItemInner = dueTimeCal.get(Calendar.MINUTE);

			Bundle bundle = new Bundle();
			bundle.putInt("hour", currentItem);
			bundle.putInt("minute", currentItemInner);
			timePicker.setArguments(bundle);
		}

		dueTimeView.clearFocus();
		FragmentManager ft = getFragmentManager();
		timePicker.show(ft, "Time");

	}

	/**
	 * Listeners are rebound and the fields refilled from the work on every resume, which
	 * overwrites any text typed before the pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setUpDatePickerForView(R.id.editWorkDueDateIcon, R.id.editWorkDueDate);
		setUpTimePickerForView(R.id.editWorkDueTimeIcon, R.id.editWorkDueTime);

		if (work != null) {
			updateView();
		}

	}

	private void updateView() {
		FragmentActivity activity = getActivity();

		initViews();
		// due date
		Date dueDate = work.getDueOn();
		// Both boxes are formatted from the same due Date. With no due date they are left
		// unchanged, but the name is always set, even to null.
		if (dueDate != null) {
			// due date
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
			CharSequence dueDateCharSeq = dateFormat.format(dueDate);
			dueDateView.setText(dueDateCharSeq);

			java.text.DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(activity);
			String dueTime = formatTime.format(dueDate);
			dueTimeView.setText(dueTime);

		}
		TextView workNameText = getTextView(R.id.editWorkName);
		workNameText.setText(work.getName());
	}

	private void setUpTimePickerForView(final int timePicker, final int timeField) {
		View dueTimePicker = getView().findViewById(timePicker);

		View.OnTouchListener listener = getOnTouchTimeListener(timeField);

		dueTimePicker.setOnTouchListener(listener);

	}

	private void setUpDatePickerForView(final int picker, final int field) {
		View viewPickDateButton = getView().findViewById(picker);
		View.OnTouchListener listener = getOnTouchDateListener(field);

		viewPickDateButton.setOnTouchListener(listener);
	}

	private View.OnTouchListener getOnTouchDateListener(final int field) {
		View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event consumes the whole gesture, so the picker opens
				// once per touch, on release.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showDatePickerDialog(field);
				}
				return true;
			}
		};
		return listener;
	}

	private View.OnTouchListener getOnTouchTimeListener(final int field) {
		View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showTimePickerDialog(field);
				}
				return true;
			}
		};
		return listener;
	}

	/**
	 * Must be called before onResume for the fields to be prefilled and the time picker preset.
	 */
	public void setWork(Work assignment) {
		this.work = assignment;
	}

}
