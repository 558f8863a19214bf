/*
 * Shared base for the choice question screens: it keeps the option list, the selected option ids
 * and the question text, and builds the photo background decorator that restyles the question text
 * and the radio group. Subclasses receive these values through the setters before their views
 * exist, then call populateFields and getPhotoDecorator once their layout is inflated.
 */
package com.selmetor.engine.framework.android.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.management.library.Constants;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseChoiceFragment extends QuestionFragment {

	protected List<String> selectionIds = new ArrayList<String>();
	
	protected List<Text> options = new ArrayList<Text>();
	
	protected boolean isMultiple = true;

	protected void populateFields() {
		qText.setText(question);
	}

	public List<Text> getOptions() {
		return options;
	}

	public void setOptions(List<Text> options) {
		this.options = options;
	}

	public void setSelectionId(List<String> data) {
		selectionIds = data;
	}

	public List<String> getSelectionId() {
		return selectionIds;
	}

	public boolean isMultiple() {
		return isMultiple;
	}

	public void setMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}
	
	@Override
	public void setStepId(String contextualId) {
		elementId = contextualId;
	}
	
	/**
	 * Creates the decorator once and then reuses it. The photo path and the full-screen flag are
	 * copied only at creation, so a later change to photoFilePath or layoutStyle does not reach an
	 * existing decorator. Full-screen holds only when layoutStyle is exactly "full", and a null
	 * style means false.
	 */
	protected PhotoDecorator getPhotoDecorator() {
		if (decorator == null) {
			decorator = new PhotoDecorator() {
				
				@Override
				protected void updateBackground(View parentView) {
					TextView tv = (TextView) parentView.findViewById(R.id.choicequestion);
					// The background turns transparent only when full-screen is on and a photo
					// path is set. Otherwise the white background, gray thin text and a shadow of
					// color 0 are used, and color 0 is fully transparent.
					boolean isTransparentBG = showFullscreen && !TextUtils.isEmpty(BaseChoiceFragment.this.decorator.photoFilePath);
					animateBackgroundChangeWhiteTrans(isTransparentBG, tv);
					RadioGroup rg = (RadioGroup) parentView.findViewById(R.id.choicegroup);
					animateBackgroundChangeWhiteTrans(isTransparentBG, rg);
					tv.setTextColor(isTransparentBG ? Color.WHITE : Constants.GRAY_COLOR);
					Typeface tf = Typeface.create(isTransparentBG ? "sans-serif-light" : "sans-serif-thin", Typeface.NORMAL);
					tv.setTypeface(tf);
					tv.setShadowLayer(2, 0, 0, isTransparentBG ? Color.BLACK : 0);
				}
			};
			decorator.photoFilePath = photoFilePath;
	        decorator.showFullscreen = layoutStyle == null ? 
	        		false : layoutStyle.equals("full");
		}
		return decorator;
	}
}
