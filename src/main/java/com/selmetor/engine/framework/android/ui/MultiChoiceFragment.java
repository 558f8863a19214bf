/*
 * Shows a question with one checkbox per answer option and reports the checked options' ids as
 * form data. Most of the state (question text, element id, options, selection ids, data map, photo
 * decorator) lives in the base class. onActivityCreated first fills the fields and restores any
 * saved state, then builds the checkboxes. onResume re-checks the restored selections.
 * onSaveInstanceState writes the question, the selections and the options back under keys prefixed
 * with the element id.
 */
package com.selmetor.engine.framework.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.views.VerticalObservableScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiChoiceFragment extends BaseChoiceFragment {

	/**
	 * Joins the element id, "selection" and the index into bundle and data-map keys, such as
	 * "step7.selection.0".
	 */
	private static final String PERIOD = ".";
	private static final String ANSWER_IDS = "ids";
	private static final String ANSWER_TEXTS = "texts";
	private static final String VIEW_NAME = "Multichoice View";
	private LinearLayout checkBoxGroup;
	/**
	 * Kept in the same order as the checkboxes added to checkBoxGroup. handleSelectionId relies on
	 * list index i and group child i being the same box.
	 */
	private List<CheckBox> checkboxes = new ArrayList<CheckBox>();

	public MultiChoiceFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored in the inherited view field, because onActivityCreated finds its children through
		// it rather than through getView().
		view = inflater.inflate(R.layout.choice, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		qText = (TextView) view.findViewById(R.id.choicequestion);
		checkBoxGroup = (LinearLayout) view.findViewById(R.id.choicegroup);
		populateFields();
		// Restoring before the checkbox loop matters: setOptionsToBundle appends the saved
		// options, so they get boxes below. Restored selection ids are applied later, in onResume,
		// once the boxes exist.
		restore(savedInstanceState);

		decorator = getPhotoDecorator();
		decorator.setTopView(getView());
		scrollView = (VerticalObservableScrollView) view.findViewById(R.id.photo_deco_scroll);
		scrollView.setCallbacks(this);

		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// setMargins takes raw pixels, so the 16px spacing is not scaled by screen density.
		params.setMargins(0, 16, 0, 16);
		Activity activity = getActivity();
		// Light text with a dark shadow is used only when a fullscreen photo with a non-empty path
		// sits behind the options. Otherwise the text is dark gray with a transparent shadow.
		boolean needsBackgroundProtection = (decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath));
		int i = 0;
		for (Text elm : options) {
			String id = elm.getId();
			String text = elm.getValue();

			CheckBox cb = new CheckBox(activity);
			// The view id is just the position (0, 1, 2…). The option's own id is carried in the
			// tag, which is what selections are matched and reported by.
			cb.setId(i++);
			cb.setGravity(Gravity.LEFT | Gravity.TOP);
			cb.setText(text);
			cb.setTag(id);
			cb.setTextSize(24);
			cb.setMinimumHeight(48);
			cb.setTextColor(needsBackgroundProtection ? Color.WHITE : Color.DKGRAY);
			Typeface font = Typeface.create(needsBackgroundProtection ? "sans-serif" : "sans-serif-light", Typeface.NORMAL);
			cb.setTypeface(font);
			cb.setShadowLayer(2, 0f, 0f, needsBackgroundProtection ? Color.BLACK : Color.TRANSPARENT);

			checkboxes.add(cb);
			checkBoxGroup.addView(cb, params);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// qText is set only in onActivityCreated, so a save before that point writes nothing of
		// this fragment's state.
		if (null != qText) {
			question = qText.getText().toString();
			selectionIds = retrieveSelectionId();

			outState.putString("stepid", elementId);
			outState.putString(elementId + PERIOD + "question", question);

			int size = selectionIds.size();
			for (int i = 0; i < size; i++) {
				outState.putString(elementId + PERIOD + "selection" + PERIOD
						+ i, selectionIds.get(i));
			}
			// The null entry after the last selection is the terminator restore stops at. For
			// example, two picks "a" and "b" under element "s" give s.selection.0="a",
			// s.selection.1="b" and s.selection.2=null.
			outState.putString(elementId + PERIOD + "selection" + PERIOD + size,
					null);
			getOptionsFromBundle(outState);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Writes the options as two parallel arrays, ids and texts, at matching indexes. Nothing is
	 * written when there are no options, so setOptionsToBundle then finds null and adds nothing.
	 */
	protected void getOptionsFromBundle(Bundle outState) {
		if (!options.isEmpty()) {
			int size = options.size();
			String[] ids = new String[size];
			String[] texts = new String[size];
			for (int i = 0; i < size; i++) {
				Text e = options.get(i);
				ids[i] = e.getId();
				texts[i] = e.getValue();
			}
			outState.putStringArray(ANSWER_IDS, ids);
			outState.putStringArray(ANSWER_TEXTS, texts);
		}

	}

	protected void setOptionsToBundle(Bundle savedInstanceState) {
		String[] ids = savedInstanceState.getStringArray(ANSWER_IDS);
		String[] texts = savedInstanceState.getStringArray(ANSWER_TEXTS);
		// Both arrays must be present and, as written by getOptionsFromBundle, of equal length,
		// since texts is read at every index of ids.
		if (ids != null && texts != null) {
			int size = ids.length;
			for (int i = 0; i < size; i++) {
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

		// Each saved id checks every box whose tag equals it. An id with no matching option checks
		// nothing.
		for (String id : selectionIds) {
			handleSelectionId(id);
		}
	}

	private void handleSelectionId(String selectionId) {
		int count = checkboxes.size();
		for (int i = 0; i < count; i++) {
			// Assumes checkBoxGroup's children are exactly the boxes in checkboxes, in the same
			// order.
			CheckBox child = (CheckBox) checkBoxGroup.getChildAt(i);
			String tag = (String) child.getTag();
			if (selectionId.equals(tag)) {
				CheckBox cb = (CheckBox) checkboxes.get(i);
				cb.setChecked(true);
			}
		}
	}

	/**
	 * Returns the tags of the checked boxes in display order. The list is empty when there are no
	 * boxes or none is checked.
	 */
	private List<String> retrieveSelectionId() {

		List<String> selIds = new ArrayList<String>();
		if (!checkboxes.isEmpty()) {
			for (CheckBox x : checkboxes) {
				if (x.isChecked()) {
					selIds.add((String) x.getTag());
				}
			}
		}
		return selIds;
	}

	private void restore(Bundle savedState) {
		if (null != savedState) {
			String _step = (String) savedState.get("stepid");
			// A non-empty saved step id replaces elementId before it is used to build the other
			// keys.
			if (null != _step && 0 != _step.length()) {
				elementId = _step;
			}

			String _ques = (String) savedState.get(elementId + PERIOD + "question");
			if (null != _ques && 0 != _ques.length()) {
				setQuestion(_ques);
			}

			int i = 0;
			String _seln = (String) savedState
					.get(elementId + PERIOD + "selection" + PERIOD + i);
			List<String> _tmp = getSelectionId();
			// Reads s.selection.0, s.selection.1, … and stops at the first missing, null or empty
			// value. The ids are appended to the list returned by getSelectionId, not to a fresh
			// one.
			while (null != _seln && 0 != _seln.length()) {
				_tmp.add(_seln);
				_seln = (String) savedState
						.get(elementId + PERIOD + "selection" + PERIOD + (++i));
			}
			setSelectionId(_tmp);
			setOptionsToBundle(savedState);
		}
	}

	@Override
	public Map<String, String> getData() {
		// The base call fills dataMap first. The checked ids are then added under the same indexed
		// keys used in the saved state, without a terminator.
		super.getData();
		selectionIds = retrieveSelectionId();
		int size = selectionIds.size();
		for (int i = 0; i < size; i++) {
			dataMap.put(elementId + PERIOD + "selection" + PERIOD + i,
					selectionIds.get(i));
		}
		return dataMap;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set the screen names
		SelmetorApplication application = (SelmetorApplication) getActivity().getApplication();
		// Reports this screen under the fixed name VIEW_NAME. This requires the hosting
		// application to be a SelmetorApplication.
		application.sendScreenView(VIEW_NAME);
	}
}
