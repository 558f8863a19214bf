/*
 * Step editor that only inflates the note entry layout and installs the intercept on it; its
 * content, binding and save hooks are empty, so it never reads or writes a step.
 */
package com.selmetor.engine.framework.android.editors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetor.engine.framework.android.R;

public class NoteEntryStepEdit extends StepEditFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.note_entry, container, false);
		setIntercept(rootView);
		return rootView;
	}
	

	@Override
	protected void updateContent() {
	}

	@Override
	protected void removeModelBinding() {
	}

	@Override
	protected void addModelBinding() {
	}

	@Override
	protected void saveContent() {

	}

}
