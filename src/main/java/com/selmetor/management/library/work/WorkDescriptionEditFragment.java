/*
 * Edit pane for a work's description, backed by a single text box. setWork keeps a work whose
 * description onResume copies into the box, and getWorkData copies the box text back into whatever
 * Work it is handed. Both need the fragment's view to exist, since the box is found through
 * getView.
 */
package com.selmetor.management.library.work;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.R;

public class WorkDescriptionEditFragment extends Fragment {

	private static final String EMPTY = "";

	private Work work;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_edit_description, null);

		return view;
	}

	public void getWorkData(Work assignment) {

		// Writes an empty string, never null, when the box is empty, so a cleared box erases any
		// earlier description.
		final int descId = R.id.editWorkDescription;

		// descriptions
		String description = getValueFromTextBox(descId);
		assignment.setDescription(description);

	}

	/**
	 * Returns "" for a null or zero-length text.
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

	public void setWork(Work assignment) {
		this.work = assignment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the box is refilled from the stored work each time the fragment
		// comes back.
		if (work != null) {
			TextView vpd = getTextView(R.id.editWorkDescription);
			vpd.setText(work.getDescription());
		}
	}

}
