/*
 * Dialog asking the user to confirm leaving a project, with a note and a checkbox deciding whether
 * the note is sent. newInstance fills name, id and starting note from a Project. Those fields, the
 * typed note and the checkbox state are written on save and read back in onCreateView. Confirm
 * hands the project id, checkbox state and current note to the host activity, which must implement
 * ProjectQuitConfirmationCallback; Cancel only cancels the dialog.
 */
package com.selmetor.management.library.project;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.R;

/**
 * 	Asks the user if they really want to quit the project
 */
public class ProjectQuitConfirmation extends DialogFragment{

	private static final String KEY_NOTE = "note";
	private static final String KEY_PROJ_CHKD = "PROJ_NOTE_CHEKED";
	private static final String KEY_PROJ_ID = "PROJ_KEY";
	private static final String KEY_PROJ_TITLE = "PROJ_TITLE";

	private String projName;
	private String projId;
	/**
	 * Defaults: the note is sent unless the user unchecks the box.
	 */
	private boolean sendNoteChecked = true;
	private String msgNote = "";

	/**
	 * 	Used to handle the callbacks
	 */
	public interface ProjectQuitConfirmationCallback{

		/**
		 * appKey receives the project id taken from the Project in newInstance.
		 */
		public void procedeWithQuit(String appKey, boolean noteChecked, String message);

		public void cancelQuit();
	}

	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){

		View v = inflater.inflate(R.layout.quit_proj_confirmation, container, false);
		this.getDialog().setTitle(R.string.quit_proj_confirmation_title);

		TextView projectTitleView = (TextView) v.findViewById(R.id.proj_quit_lbl_proj_title);
		// After recreation the fragment comes from its no-arg constructor, so the values
		// newInstance set are gone and must be read from the bundle.
		if( savedInstanceState != null ){
			projName = savedInstanceState.getString(KEY_PROJ_TITLE);
			projId = savedInstanceState.getString(KEY_PROJ_ID);
			sendNoteChecked = savedInstanceState.getBoolean(KEY_PROJ_CHKD);
			msgNote = savedInstanceState.getString(KEY_NOTE);
		}

		projectTitleView.setText(projName);

		View cancelView = v.findViewById(R.id.proj_quit_btn_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ){
				getDialog().cancel();
			}
		});

		View confirmView = v.findViewById(R.id.proj_quit_btn_confirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ){
				// Throws ClassCastException if the host activity does not implement the callback.
				ProjectQuitConfirmationCallback activity = (ProjectQuitConfirmationCallback) getActivity();
				// The callback receives the text currently typed into the note view.
				msgNote = ((TextView) getView().findViewById(R.id.proj_quit_txt_note)).getText().toString();
				activity.procedeWithQuit(projId, sendNoteChecked, msgNote);
			}
		});

		// Final so the checkbox listener can enable or disable the note view as the box changes.
		final TextView noteView = (TextView) v.findViewById(R.id.proj_quit_txt_note);
		noteView.setText(msgNote);
		CheckBox ckBox = (CheckBox) v.findViewById(R.id.proj_quit_lbl_proj_note_cbox);
		ckBox.setChecked(sendNoteChecked);
		ckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				sendNoteChecked = isChecked;
				noteView.setEnabled(isChecked);
			}
		});

		return v;
	}	//	end onCreateView( LayoutInflater )

	/**
	 * Fields are set directly on the instance rather than as arguments, so they survive recreation
	 * only through onSaveInstanceState.
	 */
	public static ProjectQuitConfirmation newInstance( Project project, String msg ){
		ProjectQuitConfirmation frag = new ProjectQuitConfirmation();
		frag.projName = project.getName();
		frag.projId   = project.getProjectId();
		frag.msgNote = msg;

		return frag;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState(outState);

		outState.putString(KEY_PROJ_TITLE, projName);
		outState.putString(KEY_PROJ_ID, projId);
		// Takes the live note text when the view exists; otherwise the last known note is saved.
		if( getView() != null ){
			msgNote = ((TextView) getView().findViewById(R.id.proj_quit_txt_note)).getText().toString();
		}
		outState.putString(KEY_NOTE, msgNote);
		outState.putBoolean(KEY_PROJ_CHKD, sendNoteChecked);
	}


}	//	end class ProjectQuitConfirmation
