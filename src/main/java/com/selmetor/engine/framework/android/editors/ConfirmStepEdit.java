/*
 * Edits a confirm step from the graph: four text fields hold the note, the confirmation, and the
 * next and previous texts, and the photo decorator handles the photo and its full or half layout.
 * updateContent fills the fields and the decorator from the step, and saveContent writes them
 * back. One shared watcher is attached to and detached from all four fields through the model
 * binding methods. updateBackground restyles the fields depending on whether they sit over a
 * fullscreen photo.
 */
package com.selmetor.engine.framework.android.editors;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;

public class ConfirmStepEdit extends PhotoDecoratorEdit {


    //////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////

    private static final String VIEW_NAME = "Confirm Edit View";
	
	//////////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////////
	private EditText previousView;
	private EditText nextView;
	private EditText lineTwoView;
	private EditText lineOneView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_edit_textpage_confirm, container, false);
		setIntercept(rootView);
		return rootView;
	}

	/**
	 * The fields are looked up here, after the view exists, so they stay null until this runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		lineOneView = (EditText)view.findViewById(R.id.edit_endnotetext);
		lineTwoView = (EditText)view.findViewById(R.id.edit_end_confirm);
		nextView = (EditText)view.findViewById(R.id.edit_next);
		previousView = (EditText)view.findViewById(R.id.edit_previousText);
		
	}
	/**
	 * The step is cast without a type check. The photo path and the layout ("full" or "half") are
	 * saved, and saveFileObject runs, before the four texts are copied in.
	 */
	@Override
	protected void saveContent() {
		
		Graph graph = getGraph();
		if(graph != null){
			ConfirmStep step = (ConfirmStep) graph.getStep(itemId);
			if ( step != null ) {
				String note = getStringValue(lineOneView);
				String confirmation = getStringValue(lineTwoView);
				step.setPhotoPath(decorator.photoFilePath);
	            step.setLayoutStyle(decorator.showFullscreen ? "full" : "half");
	            saveFileObject();

	            step.setNote(note);
	            step.setConfirmation(confirmation);
	            step.setNextText(getStringValue(nextView));
	            step.setPreviousText(getStringValue(previousView));
			}
		}	}

	/**
	 * Acts only when the step is a ConfirmStep. The decorator's photo path is taken from the step
	 * only when it is empty, and fullscreen is on only for the exact layout style "full".
	 */
	@Override
	protected void updateContent() {
		Graph graph = getGraph();
		if(graph != null){
			Step step = graph.getStep(itemId);
			if(step != null && step instanceof ConfirmStep){
				ConfirmStep parsed = (ConfirmStep) step;
				lineOneView.setText(parsed.getNote());
				lineTwoView.setText(parsed.getConfirmation());
				
				nextView.setText(parsed.getNextText());
				previousView.setText(parsed.getPreviousText());

				if ( TextUtils.isEmpty(decorator.photoFilePath)) {
	            	decorator.photoFilePath = parsed.getPhotoPath();
	            }
	            
	            String layoutStyle = parsed.getLayoutStyle();
	            decorator.showFullscreen = layoutStyle == null ? false : layoutStyle.equals("full");
	            requestFileDownload();
	            
	            updateImage();
			}
		}
	}
	

	/**
	 * Must detach the watcher from the same four fields that addModelBinding attaches it to.
	 */
	@Override
	protected void removeModelBinding() {
		lineOneView.removeTextChangedListener(watcher);
		lineTwoView.removeTextChangedListener(watcher);
		nextView.removeTextChangedListener(watcher);
		previousView.removeTextChangedListener(watcher);

	}

	@Override
	protected void addModelBinding() {
		lineOneView.addTextChangedListener(watcher);
		lineTwoView.addTextChangedListener(watcher);
		nextView.addTextChangedListener(watcher);
		previousView.addTextChangedListener(watcher);
	}

	/**
	 * Protection applies when the layout is fullscreen and a photo path is set. The background
	 * animation targets the first field's parent container, and only three fields are recolored:
	 * nextView keeps its own text color and shadow.
	 */
	protected void updateBackground(View view) {
		boolean showProtection = decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);

		decorator.animateBackgroundChangeWhiteOnly(showProtection, (View)lineOneView.getParent());
				
		int color = showProtection ? Constants.WHITE_COLOR : Constants.GRAY_COLOR;
		lineOneView.setTextColor(color);
		lineTwoView.setTextColor(color);
		previousView.setTextColor(color);

		int shadowColor = showProtection ? Color.BLACK : Color.TRANSPARENT;
		lineOneView.setShadowLayer(2, 0, 0, shadowColor);
		lineTwoView.setShadowLayer(2, 0, 0, shadowColor);
		previousView.setShadowLayer(2, 0, 0, shadowColor);

	}

	/**
	 * Creates the decorator only once and sends its background callback to this fragment's
	 * updateBackground.
	 */
	@Override
	protected PhotoDecorator getPhotoDecorator() {
		if(decorator == null){
			decorator = new PhotoDecorator() {
				@Override
				protected void updateBackground(View view) {
					ConfirmStepEdit.this.updateBackground(view);
				}
			};
		}
		return decorator;	
	}
	/**
	 * Reports this screen to the application under VIEW_NAME after the base creation.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((SelmetorApplication) getActivity().getApplication()).sendScreenView(VIEW_NAME);

    }
}
