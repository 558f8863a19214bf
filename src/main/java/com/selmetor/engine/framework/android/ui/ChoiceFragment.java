/*
 * Shows a single-choice question as a radio group built from the option list, and keeps the chosen
 * option id across state saves and in the step data. onActivityCreated fills the question,
 * restores saved state, sets up the photo decorator and adds one radio button per option, tagged
 * with the option id. onResume checks the buttons whose tags match the stored ids,
 * onSaveInstanceState and restore write and read the Bundle, and getData reads the checked button
 * into the data map.
 */
package com.selmetor.engine.framework.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.views.VerticalObservableScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChoiceFragment extends BaseChoiceFragment {

	private RadioGroup radiogrp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		view = inflater.inflate(R.layout.choice, container, false);
		return view;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.qText = (TextView) this.view.findViewById(R.id.choicequestion);
		this.radiogrp = (RadioGroup) this.view.findViewById(R.id.choicegroup);

		// put the loaded data into the fields
		populateFields();

		// if we are restoring, we'll have savedInstanceState info
		restore(savedInstanceState);

		//init photo decoration
		decorator = getPhotoDecorator();
		decorator.setTopView(getView());
		
		scrollView = (VerticalObservableScrollView) view.findViewById(R.id.photo_deco_scroll);
		scrollView.setCallbacks(this);
		
		// add buttons to radio group
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 16, 0, 16);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

		Activity activity = getActivity();
		int i = 0;

		for (Text elm : options) {
			String id = elm.getId();
			String text = elm.getValue();

			RadioButton rb = new RadioButton(activity);
			// View ids run 0, 1, 2 in option order while the tag carries the option id, so lookups
			// by option id go through the tag, not the view id.
			rb.setId(i++);
			rb.setText(text);
			rb.setTag(id);
			rb.setTextSize(24);
			rb.setTextColor (decorator.showFullscreen ? Color.WHITE : Color.DKGRAY);
			rb.setMinimumHeight(64);
			Typeface tf = Typeface.create(decorator.showFullscreen ? "sans-serif" : "sans-serif-light", Typeface.NORMAL);
			rb.setTypeface(tf);
			rb.setShadowLayer(2, 0, 0, decorator.showFullscreen ? Color.BLACK : 0);
			rb.setGravity(Gravity.TOP | Gravity.LEFT);

			this.radiogrp.addView(rb, params);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// qText is set only in onActivityCreated, so a save made before the views exist writes
		// nothing for this step.
		if (qText != null) {
			this.question = qText.getText().toString();
			this.selectionIds = retrieveSelectionId();

			outState.putString("stepid", elementId);

			// store some other fields of this step
			String key2 = elementId + ".question";
			outState.putString(key2, question);

			// save the selection ids
			int size = this.selectionIds.size();
			// Selections are stored under numbered keys that end with a null entry. For step id s1
			// with selection a this gives s1.selection.0 = a and s1.selection.1 = null, and
			// restore stops reading at that null.
			for (int i = 0; i < size; i++) {
				String _selid = elementId + ".selection." + i;
				outState.putString(_selid, selectionIds.get(i));
			}

			// end of the selections
			outState.putString(elementId + ".selection." + size, null);
			getOptionsFromBundle(outState);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Writes the options into the bundle as parallel ids and texts arrays of equal length, keyed
	 * without the step id. Nothing is written when there are no options.
	 */
	protected void getOptionsFromBundle(Bundle bundle) {
		if (!options.isEmpty()){
			int size = options.size();
			String[] ids = new String[size]; 
			String[] texts = new String[size];
			for (int i=0; i<size; i++){
				Text e = options.get(i);
				ids[i] = e.getId();
				texts[i] = e.getValue();
			}
			bundle.putStringArray("ids", ids);
			bundle.putStringArray("texts", texts);
		}
	}
	
	/**
	 * Appends one Text for each entry of the saved arrays to the current options. Both arrays must
	 * be present, and texts must be at least as long as ids.
	 */
	protected void setOptionsToBundle(Bundle bundle){
		String[] ids = bundle.getStringArray("ids");
		String[] texts = bundle.getStringArray("texts");
		if (ids != null && texts != null){
			int l = ids.length;
			for (int i=0; i<l; i++){
				Text e = new Text();
				e.setId(ids[i]);
				e.setValue(texts[i]);
				options.add(e);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each stored id is checked in turn. A RadioGroup keeps only one button checked, so with
		// several ids the last match wins, and an id with no matching tag is ignored.
		for (String id : selectionIds) {
			handleSelectionId(id);
		}
	}

	private void handleSelectionId(String _seln) {
		
		int count = this.radiogrp.getChildCount();
		for (int i=0; i<count; i++) {
			RadioButton child = (RadioButton) this.radiogrp.getChildAt(i);
			String tag = (String) child.getTag();
			if (_seln.equals(tag)) {
				int id = child.getId();
				this.radiogrp.check(id);
				break;
			}
		}		
	}
	
	private static final String VIEW_NAME = "Option List View";
	
	private static final String PERIOD = ".";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    SelmetorApplication fApplication = (SelmetorApplication) (SelmetorApplication) getActivity()
	        .getApplication();
	    fApplication.sendScreenView(VIEW_NAME);
	   
	}

	/**
	 * Returns a list holding the checked button's option id, or an empty list when no button is
	 * checked and the lookup finds nothing.
	 */
	private List<String> retrieveSelectionId() {
		List<String> selIds = new ArrayList<String>();

		int id = radiogrp.getCheckedRadioButtonId();
		RadioButton child = (RadioButton) radiogrp.findViewById(id);
		selIds.clear();
		if (child != null) {
			String _selId = (String) child.getTag();
			selIds.add(_selId);
		}

		return selIds;
	}

	private void restore(Bundle savedState) {
		if (savedState != null) {

			String _step = (String) savedState.get("stepid");
			if (_step != null && _step.length() != 0) {
				this.elementId = _step;
			}

			String _ques = (String) savedState.get(this.elementId + ".question");
			if (_ques != null && _ques.length() != 0) {
				setQuestion(_ques);
			}

			int i = 0;
			String _seln = (String) savedState.get(this.elementId + ".selection." + i);
			{
				// Saved selections are appended to the current selection list instead of replacing
				// it, and reading stops at the first null or empty entry.
				List<String> _tmp = getSelectionId();
				while (_seln != null && _seln.length() != 0) {
					_tmp.add(_seln);
					_seln = (String) savedState.get(this.elementId + ".selection." + ++i);
				}

				setSelectionId(_tmp);
			}
			
			// This runs before onActivityCreated adds the radio buttons, so restored options get
			// buttons too.
			setOptionsToBundle(savedState);
		}
	}

	@Override
	public Map<String, String> getData() {
		super.getData();

		// store the selection only when exactly one item is checked
		this.selectionIds = retrieveSelectionId();
		int size = this.selectionIds.size();
		if (1 == size){
			// The value goes under the step id plus ".selection"; when nothing is checked, no key
			// is written.
			this.dataMap.put(this.elementId + ".selection", selectionIds.get(0));
		}
		return this.dataMap;
	}
	
}
