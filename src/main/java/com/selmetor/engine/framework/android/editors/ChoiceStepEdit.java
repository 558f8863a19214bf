/*
 * Edits a choice step from the graph: a title field holds the question, the photo decorator
 * handles the photo and its full or half layout, and OptionListArrayAdapter supplies one row view
 * per option in a grid. updateContent loads the step into the views and the adapter, then syncs
 * the grid. viewMap links each option id to its row view so that existing rows are reused instead
 * of inserted again. The adapter reports added, moved and removed options through the
 * OptionListClient callbacks, which patch the grid. saveContent writes the question, photo path
 * and layout back, and onPause drops options with empty text before the base pause runs.
 */
package com.selmetor.engine.framework.android.editors;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ChoiceStepEdit extends PhotoDecoratorEdit implements OptionListArrayAdapter.OptionListClient {


    //////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////

    private static final String VIEW_NAME = "Choice Edit View";

	//////////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////////
	
	private OptionListArrayAdapter arrayAdapter;
	protected TextView titleView;
	
	protected GridLayout listLayout;
	/**
	 * Maps an option id to the row view placed in the grid for it; an id present here is not
	 * inserted again.
	 */
	private HashMap<String,View> viewMap = new HashMap<String,View>();

    /**
     * Zero means no position was restored, and onSaveInstanceState only writes a non-zero value.
     */
    private long activatedPosition = 0L;
	
	//////////////////////////////////////////////////////////////////
	// Implementation
	//////////////////////////////////////////////////////////////////
    private static final String STATE_ACTIVATED_POSITION = "activated_position";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_edit_multi_choice_step_detail, container,
                false);
        // setIntercept is called on the root view before it is returned.
        setIntercept(rootView);
        return rootView;
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each call to getArrayAdapter builds a new adapter and stores it in the field, so this
		// call is what sets arrayAdapter.
		getArrayAdapter();

        View view = getView();
		listLayout = (GridLayout)view.findViewById(R.id.multi_choice_list);
		titleView = (TextView)view.findViewById(R.id.multi_choice_title);
		
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The saved position is read only when a bundle exists and it holds the key.
        boolean good = savedInstanceState != null;
        if(good){
            good &= savedInstanceState.containsKey(STATE_ACTIVATED_POSITION );
        }

        if ( good ) {
            activatedPosition = savedInstanceState
                    .getLong(STATE_ACTIVATED_POSITION);
        } 
    }


    
	protected OptionListArrayAdapter getArrayAdapter()  {
		arrayAdapter = new OptionListArrayAdapter(getActivity(), 
				R.layout.step_option_row_chkbox, this);
		return arrayAdapter;
	}

	

	/**
	 * Passes the background protection flag (fullscreen with a photo) to the adapter, removes rows
	 * whose ids are gone from the choices, then adds rows for every adapter position. The cast
	 * expects getChoices to return an ArrayList.
	 */
	protected void updateGridItems(ChoiceStep step) {
		ArrayList<Text> stepList = (ArrayList<Text>) step.getChoices();
		boolean showProtection = decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);
		arrayAdapter.setBackgroundProtection(showProtection);
		removeUnwantedItems(stepList);
		addNeededItems();
	}

	protected void addNeededItems() {
		int count = arrayAdapter.getCount();
		for(int i=0; i<count; i++){
			String itemId = arrayAdapter.getItemOptionId(i);
			addNeededItem(i, itemId);
		}
	}

	/**
	 * Passing the mapped view to getView lets the adapter refresh an existing row in place. Only
	 * ids not yet mapped are inserted: appended when the grid has i or fewer children, otherwise
	 * placed at index i. With two children, i=2 appends and i=1 inserts at the second slot.
	 */
	protected void addNeededItem(int i, String itemId) {
		View oldView = viewMap.get(itemId );
		View newView = arrayAdapter.getView(i, oldView, listLayout);
		boolean containsKey = viewMap.containsKey(itemId);
		if ( !containsKey ) {
			if(listLayout.getChildCount() <= i){
				listLayout.addView(newView);
			}
			else{
				listLayout.addView(newView, i);
			}
			viewMap.put(itemId,newView);
		}
	}
	
	/**
	 * Walks the grid backwards so that removing a child does not shift the children still to be
	 * visited. For each mapped child it finds the key, and it removes the view when that key
	 * matches no id in stepList.
	 */
	protected void removeUnwantedItems(List<Text> stepList) {
		int count = listLayout.getChildCount();
		for(int i=count-1; i>=0; i--){
			View child = listLayout.getChildAt(i);
			boolean containsValue = viewMap.containsValue(child);
			if ( containsValue ) {
				Set<String> keySet = viewMap.keySet();
				for (String key : keySet) {
					View arrayView = viewMap.get(key);
					if ( arrayView == child ) {
						boolean found = false;
						for (Text optionString : stepList) {
							String id = optionString.getId();
							boolean equals = key.equals(id);
							// Once found is true it stays true, so after the loop it says whether
							// any option id equals the key.
							if ( found || equals) {
								found = true;
							} else {
								found = false;
							}
						}
						if ( !found ) {
							listLayout.removeView(arrayView);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only when the step exists and is a ChoiceStep. The adapter gets the step and a trailing
	 * blank line before the grid sync, so the blank line also gets a row view.
	 */
	@Override
	protected void updateContent() {
		Graph graph = getGraph();
		if ( graph != null ) {
			Step stepToCheck = graph.getStep(itemId);
			if ( stepToCheck != null && stepToCheck instanceof ChoiceStep ) {
				ChoiceStep step = (ChoiceStep) stepToCheck;
	            titleView.setText(step.getQuestion());

	            // The step's photo path is used only when the decorator has none yet, so a photo
	            // already set on the decorator is kept.
	            if ( TextUtils.isEmpty(decorator.photoFilePath)) {
	            	decorator.photoFilePath = step.getPhotoPath();
	            }
	            
	            String layoutStyle = step.getLayoutStyle();
	            // Fullscreen is on only for the exact style "full"; null or any other value gives
	            // the half layout.
	            decorator.showFullscreen = layoutStyle == null ? false : layoutStyle.equals("full");
	            requestFileDownload();

	            updateImage();
	            
	            arrayAdapter.setStep(step);
				arrayAdapter.addLastBlankLine();
	            
	            updateGridItems(step);			
			}
		}
		
	}

	/**
	 * The step is cast without a type check. The layout is saved as "full" or "half", and the
	 * question is saved only when the title text is not null.
	 */
	@Override
	public void saveContent() {
		Graph graph = getGraph();
		if ( graph != null ) {
			ChoiceStep step = (ChoiceStep) graph.getStep(itemId);
			if ( step != null ) {
		        step.setPhotoPath(decorator.photoFilePath);
	            step.setLayoutStyle(decorator.showFullscreen ? "full" : "half");
	            saveFileObject();

				CharSequence text = titleView.getText();
				if ( text != null ) {
	                step.setQuestion(text.toString());
	            }
			}
		}
		
	}

	/**
	 * Removes in place by index: after a removal the index is stepped back, so the next pass looks
	 * at the item that moved into that slot. For ["a","","b"], index 1 is removed, leaving
	 * ["a","b"], and "b" is checked next at index 1.
	 */
	public void removeEmptyItems(List<Text> choices) {
		if (choices.size() != 0) {
			int count = 0;
			do {
				Text option = choices.get(count);
				boolean empty = TextUtils.isEmpty(option.getValue());
				if (empty) {
					choices.remove(option);
					count--;
				}
				count++;
			} while (count < choices.size());
		}
	}
	/**
	 * Skipped while content is being updated, because updateContent syncs the whole grid itself.
	 * Otherwise the row goes at the option's index in the step's choices.
	 */
	@Override
	public void itemAdded(Text option) {
		if(!isUpdatingContent()){
			ChoiceStep step = (ChoiceStep) getGraph().getStep(itemId);
			if(step != null){
				int posn = step.getChoices().indexOf(option);
				addNeededItem(posn, option.getId());
			}
		}
	}
	
	/**
	 * The moved option's view and map entry are dropped, so addNeededItems builds it again and
	 * inserts it at its new index.
	 */
	@Override
	public void itemMoved(Text option, int position) {
		if(!isUpdatingContent()){
			View view = viewMap.get(option.getId());
			listLayout.removeView(view);
			viewMap.remove(option.getId());
			addNeededItems();
		}
	}

	/**
	 * Unlike the other callbacks this is not skipped during content updates; it resyncs the whole
	 * grid against the current choices.
	 */
	@Override
	public void itemRemoved(int position) {
		ChoiceStep step = (ChoiceStep) getGraph().getStep(itemId);
		if ( step != null ) {
			List<Text> choices = step.getChoices();
			removeUnwantedItems(choices);
			addNeededItems();
		}
	}

	/**
	 * Every path calls super.onPause exactly once. When the step exists, empty options are
	 * stripped before the base pause runs.
	 */
	@Override
	public void onPause() {
        
        Graph graph = getGraph();
        if ( graph == null) {
            super.onPause();
            return;
        }
        
        ChoiceStep step = (ChoiceStep) graph.getStep(itemId);
        if (step == null) {
            super.onPause();
            return;
        }

		List<Text> choices = step.getChoices();
		removeEmptyItems(choices);
		super.onPause();
	}

	/**
	 * Only the title field carries the shared watcher; the option rows are not bound here.
	 */
	@Override
	protected void removeModelBinding() {
		titleView.removeTextChangedListener(watcher);
	}

	@Override
	protected void addModelBinding() {
		titleView.addTextChangedListener(watcher);
	}

	/**
	 * Over a fullscreen photo the title is white with a black shadow and uses "sans-serif".
	 * Otherwise it is gray with a transparent shadow, and the font is "sans-serif-light" unless
	 * the layout is fullscreen. The grid is then resynced so every row picks up the new protection
	 * flag.
	 */
	protected void updateBackground(View view) {
        boolean showProtection = needsBackgroundProtection();
		decorator.animateBackgroundChangeWhiteTrans(showProtection, titleView);
		decorator.animateBackgroundChangeWhiteTrans(showProtection, listLayout);
		
		int color = showProtection ? Constants.WHITE_COLOR : Constants.GRAY_COLOR;
		titleView.setTextColor(color);

		arrayAdapter.setBackgroundProtection(showProtection);

        String fontFamily = decorator.showFullscreen ? "sans-serif" : "sans-serif-light";
		Typeface font = Typeface.create(fontFamily, Typeface.NORMAL);
		titleView.setTypeface(font);
		
		int shadowColor = showProtection ? Color.BLACK : Color.TRANSPARENT;
		titleView.setShadowLayer(2, 0, 0, shadowColor);

        //update all the list item backgrounds as well
        ChoiceStep choiceStep = arrayAdapter.getStep();
        updateGridItems(choiceStep);
	}
	protected boolean needsBackgroundProtection() {
		return decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);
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
					ChoiceStepEdit.this.updateBackground(view);
				}
			};
		}
		return decorator;
	}
	
	/**
	 * Nothing is written while activatedPosition is zero, which matches the zero default read back
	 * in onViewCreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ( 0L != activatedPosition ) {
			outState.putLong(STATE_ACTIVATED_POSITION, activatedPosition);
		}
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
