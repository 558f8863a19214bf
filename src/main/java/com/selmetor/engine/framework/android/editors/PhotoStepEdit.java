/*
 * Edit fragment for a photo step's two text fields. It copies the note and subject between the
 * PhotoStep in the graph and two EditTexts. The views are looked up in onActivityCreated,
 * updateContent fills them from the model, and saveContent writes them back. The binding methods
 * attach or detach the inherited watcher on both fields.
 */
package com.selmetor.engine.framework.android.editors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;

public class PhotoStepEdit extends StepEditFragment {

    private EditText lineOneView;
	private EditText lineTwoView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit_photoupload, container, false);
		setIntercept(rootView);
		return rootView;
	}
    
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {

		 super.onActivityCreated(savedInstanceState);
		 View rootView = getView();
		 // The fields stay null until here, so updateContent and the binding methods depend on
		 // onActivityCreated having run.
		 lineOneView = (EditText)rootView.findViewById(R.id.edit_photo_upload_action);
		 lineTwoView = (EditText)rootView.findViewById(R.id.edit_photo_upload_subject);
	 }
	 
	@Override
	protected void saveContent() {
		final Graph graph = getGraph();
		if (graph != null) {
			// Unlike updateContent, there is no type check here: the step for itemId must be a
			// PhotoStep or the cast throws.
			PhotoStep update = (PhotoStep)graph.getStep(itemId);
			if (update != null) {

			String lineOneText = getStringValue(lineOneView);
			String lineTwoText = getStringValue(lineTwoView);

			// The first field maps to the note and the second to the subject, matching
			// updateContent.
			update.setNote(lineOneText);
			update.setSubject(lineTwoText);
			}
		}
	}
	
	@Override
	protected void updateContent() {
		final Graph graph = getGraph();
		if (graph != null) {
			
			Step stepToBeChecked = graph.getStep(itemId);
			
			// A missing step or one of another type leaves the fields untouched.
			if (stepToBeChecked != null && stepToBeChecked instanceof PhotoStep) {
				PhotoStep update = (PhotoStep)stepToBeChecked;

				lineOneView.setText(update.getNote());
				lineTwoView.setText(update.getSubject());
			}
		}
	}
    @Override
    protected void removeModelBinding() {
        // Detaches the same watcher instance that addModelBinding attaches.
        lineOneView.removeTextChangedListener(watcher);
        lineTwoView.removeTextChangedListener(watcher);
    }

    @Override
    protected void addModelBinding() {
        lineOneView.addTextChangedListener(watcher);
        lineTwoView.addTextChangedListener(watcher);

    }



}
