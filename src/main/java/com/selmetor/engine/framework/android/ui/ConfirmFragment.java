/*
 * Shows the closing page of a questionnaire: an end note, a confirmation text and the next and
 * previous labels, over an optional photo background. The texts come in through the setters before
 * the view is created and are copied into the views in onActivityCreated, which also hides the
 * host activity's navigation. getData adds nothing beyond what the superclass puts in the data
 * map.
 */
package com.selmetor.engine.framework.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selmetor.engine.framework.android.Questionnaire;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.views.VerticalObservableScrollView;

import java.util.Map;

public class ConfirmFragment extends PhotoDecoratorStep {

	private TextView notesView;
	private TextView confirmView;
	private TextView previousView;
	private Button nextView;

	private String next;
	private String note;
	private String confirm;
	private String previous;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//init photo decoration
		decorator = getPhotoDecorator();
		decorator.setTopView(getView());
		
		this.notesView = (TextView) this.view.findViewById(R.id.endnotetext);
		this.notesView.setText(this.note);

		this.confirmView = (TextView) this.view
				.findViewById(R.id.end_confirmation);
		this.confirmView.setText(this.confirm);
		
		this.nextView = (Button) this.view.findViewById(R.id.next);
		this.nextView.setText(getNext());
		
		this.previousView = (TextView) this.view
				.findViewById(R.id.previousText);
		this.previousView.setText(getPrevious());
		
		scrollView = (VerticalObservableScrollView) view.findViewById(R.id.photo_deco_scroll);
		scrollView.setCallbacks(this);

		// The host activity must be a Questionnaire, or this cast fails.
		Questionnaire activity = (Questionnaire) getActivity();
		activity.hideNav();
	}
	
	/**
	 * Builds the decorator once. Its photo path and its full-screen flag are taken from this step
	 * at creation, and the flag is true only when layoutStyle is "full".
	 */
	private PhotoDecorator getPhotoDecorator() {
		if (decorator == null) {
			decorator = new PhotoDecorator() {
				
				@Override
				protected void updateBackground(View parentView) {

					// Transparent mode needs both full-screen and a non-empty photo path. It then
					// turns the three texts white with a black shadow; otherwise they are gray
					// with a shadow of color 0, which is fully transparent.
					boolean isTransparentBG = ConfirmFragment.this.decorator.showFullscreen
							&& !TextUtils.isEmpty(ConfirmFragment.this.decorator.photoFilePath);
					int txtColor;
					
					TextView tv = notesView;
					// Only the container that holds the end note gets the background animation.
					ConfirmFragment.this.decorator.animateBackgroundChangeWhiteOnly(isTransparentBG, (View) tv.getParent());
					txtColor = isTransparentBG ? Constants.WHITE_COLOR : Constants.GRAY_COLOR;
					notesView.setTextColor(txtColor);
					confirmView.setTextColor(txtColor);
					previousView.setTextColor(txtColor);
					int sColor = isTransparentBG ? Color.BLACK : 0;
					notesView.setShadowLayer(2, 0, 0, sColor);
					confirmView.setShadowLayer(2, 0, 0, sColor);
					previousView.setShadowLayer(2, 0, 0, sColor);
				}
			};
			decorator.photoFilePath = photoFilePath;
	        decorator.showFullscreen = layoutStyle == null ? 
	        		false : layoutStyle.equals("full");
		}
		return decorator;
	}
	
	private static final String VIEW_NAME = "Confirmation View";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    SelmetorApplication fApplication = (SelmetorApplication) (SelmetorApplication) getActivity()
	        .getApplication();
	    fApplication.sendScreenView(VIEW_NAME);

	}

	@Override
	public void onScrollChanged() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.textpage_confirm, container, false);
		return view;
		
	}

	@Override
	public Map<String, String> getData() {
		// Returns whatever the superclass put in the data map.
		super.getData();
		return this.dataMap;
	}

	@Override
	public void setStepId(String contextualId) {
		elementId = contextualId;
	}

	/**
	 * This is the last few wrap up remarks at the bottom of the screen
	 * 
	 * @param note
	 */
	public void setEndNote(String note) {
		this.note = note;
	}

	/**
	 * This is the confirmation note of the thank you page
	 * 
	 * @param description
	 */
	public void setEndConfirmation(String description) {
		this.confirm = description;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public String getPrevious() {
		return previous;
	}

	public void setPrevious(String previous) {
		this.previous = previous;
	}

}
