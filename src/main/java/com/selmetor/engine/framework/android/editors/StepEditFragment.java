package com.selmetor.engine.framework.android.editors;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.api.graph.Graph;

/**
 * An abstract fragment for editing a step, provides common functionality to save the changes. 
 */
public abstract class StepEditFragment extends Fragment	
{
	/**
	 * The fragment argument representing the project instance
	 */
	public static final String ARG_PROJ_ID = "projectId";
	
	/**
	 * The fragment argument representing the work instance
	 */
	public static final String ARG_WORK_ID = "workId";
	
	/**
	 * The fragment argument representing the item instance
	 */
	public static final String ARG_ITEM_ID = "itemId";	

	/**
	 * The project instance ID
	 */
	protected String projectId;	
	
	/**
	 * The workflow instance ID.
	 */
	protected String workId;
	
	/**
	 * The item instance ID.
	 */
	protected String itemId;
	
	/**
	 * Flag which indicates that the values of views are being updated to prevent data storage in that case.
	 */
	private boolean updatingContent;	
	
	/**
	 * Shared by all EditTexts of a subclass so every text change goes through
	 * saveContentIfNotUpdating.
	 */
	protected final ContentTextWatcher watcher = new ContentTextWatcher();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_step_detail, container, false);
		// Consumes touches on the root so they do not fall through to views behind this fragment.
		setIntercept(rootView);
		return rootView;
	}

	/**
	 * Sets an intercept which makes sure all touches are handled within our viewGroup.
	 * 
	 * @param view The root view of this fragment
	 */
	protected void setIntercept(View view)
	{
		View.OnTouchListener intercept = new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true marks every touch as handled.
				return true;
			}
		};	

		view.setOnTouchListener(intercept);
	}
	
	
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) 
		{
			projectId = arguments.getString(StepEditFragment.ARG_PROJ_ID);
			workId = arguments.getString(StepEditFragment.ARG_WORK_ID);
			// The item id is optional; without it itemId keeps its previous value, null by
			// default.
			if (arguments.containsKey(StepEditFragment.ARG_ITEM_ID))
				itemId = arguments.getString(StepEditFragment.ARG_ITEM_ID);
		} 
	}
	
	public Graph getGraph()
	{	    	
		// Requires the hosting activity to implement IfcFragmentEditorCallbacks, otherwise this
		// cast throws ClassCastException.
		IfcFragmentEditorCallbacks clb  = (IfcFragmentEditorCallbacks)getActivity();
		Graph graph = clb.getGraph();
		
		return graph;
	}

	/**
	 * Returns a non null string for the content of this EditText
	 * 
	 * @param et The EditText to read
	 * @return The string value of this EditText, or an empty string
	 */
	public String getStringValue(EditText et)
	{
		Editable e = et.getText();
		String str = (e==null ? "" : e.toString());
	    return str;
	}
	
	@Override
	public void onPause() 
	{
		// Saves before the superclass pause and before unbinding, so edits are stored while the
		// model is still bound.
		saveContent();
		super.onPause();
		removeModelBinding();
	}
	

	@Override
	public void onResume() 
	{
		super.onResume();
		// Fills the views before binding, so the fill is not reported back as a model change. This
		// call does not set the updating flag, so watchers fired here may save.
		updateContent();
		addModelBinding();
	}
	
	/**
	 * Updates the EditTexts showing contents from the workflow
	 */
	public void updateViewContent()
	{
		// While set, text watchers fire but saveContentIfNotUpdating skips storing; if
		// updateContent throws, the flag stays true and saving stays off.
		updatingContent = true;
		
		updateContent();		
		
		updatingContent = false;
	}
	
	/**
	 * Update all EditTexts with the content
	 */
	protected abstract void updateContent();
	
	
	/**
	 * Saves all EditText content to the model
	 */
	protected abstract void saveContent();

	protected abstract void addModelBinding();
	
	protected abstract void removeModelBinding();
	
	
	/**
	 * Saves the content if not updating the views.
	 * 
	 * @see #isUpdatingContent()
	 */
	public void saveContentIfNotUpdating()
	{
		if (! isUpdatingContent())
			saveContent();
	}

	/**
	 * Check if this fragment is currently updating its content from the workflow model or not
	 */
	public boolean isUpdatingContent()
	{
		return updatingContent;
	}
	
	public void setUpdatingContent(boolean updatingContent) 
	{
		this.updatingContent = updatingContent;
	}	


	/**
	 * Listener to detect text changes. It saves the content unless the views are being updated.
	 */
	private final class ContentTextWatcher implements TextWatcher
	{	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}    	
		
		@Override
		public void afterTextChanged(Editable s)
		{
			saveContentIfNotUpdating();
		}    	
	}


}
