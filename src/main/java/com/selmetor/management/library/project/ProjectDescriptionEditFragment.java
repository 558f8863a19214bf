/*
 * Shows an editable text box for a project's description inside the project editor. On each resume
 * it fills the box from the host activity's project. getProjectData later copies the box text back
 * into a Project. The host activity must be a ProjectEditorTabbedActivity, because refreshView
 * casts to it. Creating the fragment reports a screen view through the application object.
 */
package com.selmetor.management.library.project;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;

public class ProjectDescriptionEditFragment extends Fragment 
{
	private static final String VIEW_NAME = "Project Description Edit View"; 
	private static final String EMPTY = "";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates without attaching to the container. The returned view becomes the root that
		// getView uses in the lookups below.
		View v = inflater.inflate(R.layout.project_edit_description, null);
		return v;
	}
	
	/**
	 * Always returns true. The description is taken as-is, and an empty box yields "".
	 */
	public boolean getProjectData(Project project) {
		boolean success = true;
		
		project.setDescription(this.getValueFromTextBox(R.id.editProjectDescription));

		return success;
	}
	
    public String getValueFromTextBox(int id) {
    	TextView textView = this.getTextView(id);
    	
    	String content;
    	CharSequence text = textView.getText();
    	
    	// Null text and zero-length text both become the empty string, so the project never
    	// receives a null description from here.
    	if ( text == null || text.length() == 0 ) {
    		content = EMPTY;
    	} else {
    		content = text.toString();
    	}
		return content;
    }
    
	/**
	 * Only works after onCreateView, because getView is null before the view exists.
	 */
	private TextView getTextView(int id) {
		View v = this.getView();
		TextView textView = (TextView) v.findViewById(id);
		return textView;
	}    
    
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume puts the activity's current description back into the box,
		// replacing any text typed before the fragment paused.
		refreshView();
	}

    private void refreshView() {
    	FragmentActivity fragmentActivity = this.getActivity();
    	
    	this.setValueForTextBox(R.id.editProjectDescription, 
    			    ((ProjectEditorTabbedActivity)fragmentActivity)
    			    .getProject()
    			    .getDescription() );
	}

	public void setValueForTextBox(int id, String value) {
  		TextView textView = (TextView) this.getView().findViewById(id);
		textView.setText(value);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host's Application must be SelmetorApplication, or this cast throws.
		SelmetorApplication app = (SelmetorApplication)getActivity().getApplication();    	
    	app.sendScreenView(VIEW_NAME);
	} 	

}
