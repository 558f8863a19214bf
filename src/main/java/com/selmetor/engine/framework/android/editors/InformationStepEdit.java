/*
 * Edits an information step: header, subheader and description fields mirror an InformationStep
 * from the graph, and a PhotoDecorator holds the step's photo path and a full or half layout flag.
 * updateContent copies the step into the fields and decorator, and saveContent writes them back.
 * addModelBinding and removeModelBinding attach and detach the inherited shared watcher on all
 * three fields. The fields are looked up in onActivityCreated, so the content, binding and
 * background methods rely on it having run. updateBackground recolours the text when a fullscreen
 * photo sits behind it.
 */
package com.selmetor.engine.framework.android.editors;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;

public class InformationStepEdit extends PhotoDecoratorEdit {
	private EditText headerView;
	private EditText subHeaderView;
	private EditText descriptionView;

	
    /**
     * Screen name passed to the application's sendScreenView each time onCreate runs.
     */
    private static final String VIEW_NAME = "Information Edit View";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.fragment_edit_textpage_intro, container, false);
		setIntercept(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		// These lookups need the view created in onCreateView; until they run the three fields are
		// null.
		subHeaderView = (EditText)view.findViewById(R.id.edit_introSubHeader);
		headerView = (EditText)view.findViewById(R.id.edit_introHeader);
		descriptionView = (EditText)view.findViewById(R.id.edit_introDescriptionText);
	}

	@Override
	protected void updateContent() {
		Graph g = getGraph();
		if (g != null) {
			Step step = g.getStep(itemId);
			if ((step != null) && (step instanceof InformationStep)) {
				InformationStep iStep = (InformationStep)step;
				headerView.setText(iStep.getHeader());
				subHeaderView.setText(iStep.getSubheader());
				descriptionView.setText(iStep.getText());
				// A photo path the decorator already holds is kept, so the stored path only fills
				// in when none has been chosen yet.
				if (TextUtils.isEmpty(decorator.photoFilePath)) {
					decorator.photoFilePath = iStep.getPhotoPath();
				}
				String layout = iStep.getLayoutStyle();
				// Only the exact value "full" turns on fullscreen; null, "half" or any other
				// string gives false.
				decorator.showFullscreen = (layout==null) ? false : layout.equals("full");
				
				requestFileDownload();
				updateImage();
			}
		}
	}

	@Override
	protected void removeModelBinding() {
		subHeaderView.removeTextChangedListener(watcher);
		headerView.removeTextChangedListener(watcher);
		descriptionView.removeTextChangedListener(watcher);		
	}

	@Override
	protected void addModelBinding() {
		subHeaderView.addTextChangedListener(watcher);
		headerView.addTextChangedListener(watcher);
		descriptionView.addTextChangedListener(watcher);		
	}

	@Override
	protected void saveContent() {
		Graph g = getGraph();
		if (g != null) {
			Step step = g.getStep(itemId);
			if (step != null) {
				InformationStep iStep = (InformationStep)step;
				String header = getStringValue(headerView);
				String subheader = getStringValue(subHeaderView);
				String text = getStringValue(descriptionView);
				iStep.setPhotoPath(decorator.photoFilePath);
				// Writes "full" or "half", the same strings updateContent reads back, so the flag
				// survives a save and reload.
				iStep.setLayoutStyle(decorator.showFullscreen ? "full" : "half");
				saveFileObject();
				iStep.setHeader(header);
				iStep.setSubheader(subheader);
				iStep.setText(text);
			}
		}

	}

	protected void updateBackground(View rootLayout) {

		// Protection needs both a fullscreen layout and a photo; fullscreen with an empty path
		// still gives gray text and no shadow.
		boolean backgroundProtection = decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);
		decorator.animateBackgroundChangeWhiteTrans(backgroundProtection, (View)headerView.getParent());
		
		int color = backgroundProtection ? Constants.WHITE_COLOR : Constants.GRAY_COLOR;
		headerView.setTextColor(color);
		subHeaderView.setTextColor(color);
		descriptionView.setTextColor(color);
		
		// Opaque black shadow when a photo is behind the text; the fully transparent colour hides
		// the shadow otherwise.
		int shadowColor = backgroundProtection ?  0xFF000000 : 0x00000000;
		headerView.setShadowLayer(2, 0, 0, shadowColor);
		subHeaderView.setShadowLayer(2, 0, 0, shadowColor);
		descriptionView.setShadowLayer(2, 0, 0, shadowColor);		
	}

	@Override
	protected PhotoDecorator getPhotoDecorator() {
		// Created once and reused; the anonymous subclass sends the decorator's background
		// callback to this fragment's updateBackground.
		if (decorator == null) {
			decorator = new PhotoDecorator() {

				@Override
				protected void updateBackground(View rootLayout) {
					InformationStepEdit.this.updateBackground(rootLayout);					
				}
				
			};
		}
		return decorator;
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        // The cast expects the hosting application to be a SelmetorApplication.
        SelmetorApplication app = (SelmetorApplication)getActivity().getApplication();
        app.sendScreenView(VIEW_NAME);
    }
}
