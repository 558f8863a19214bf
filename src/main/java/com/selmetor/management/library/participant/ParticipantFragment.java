/*
 * Shows one participant's name, photo, project, join status and date, and assignment and
 * completion counts. It also lets a project admin switch the participant's rights. Data arrives
 * through updateItem from the host activity, which the fragment attaches to in onResume and
 * detaches from in onPause, so updates only land while the fragment is resumed. A rights change is
 * saved through ParticipantCursorUtil, flagged for upload, and followed by a sync request. A
 * background task decides whether the rights selector and stat panels are visible, then applies
 * that on the UI thread.
 */
package com.selmetor.management.library.participant;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.android.photo.PostImageUpdate;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.ProjectPermissions;

import java.io.File;
import java.util.Date;

/**
 * The Class ParticipantFragment shows the simple {@link Participant} information. 
 */
public class ParticipantFragment extends Fragment 
		implements ActivityDataObserver<ParticipantData> {

    public ParticipantFragment()
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.participant_edit, container, false);
        return rootView;
    }

    @Override
	public void updateItem(ParticipantData participantData) {
		// No participant means the loader found no matching row, so the current view is left
		// unchanged.
		if (participantData.getParticipant() == null) {
			return;
		}
		View view = getView();
        
		TextView name = (TextView)view.findViewById(R.id.participant_edit_name);
        Participant participant = participantData.getParticipant();
        Profile profile = participant.getProfile();
        String text;
        if (profile == null) {
        	// Without a profile, the person id is shown in place of a name.
        	text = participant.getPersonId();
        }
        else {
        	text = profile.getName();
        }
        name.setText(text);
        
        TextView projectLabel = (TextView)view.findViewById(R.id.participant_edit_projectLabel);
        projectLabel.setText(participantData.getProject().getName());
        
        TextView dateJoinedText = (TextView)view.findViewById(R.id.startDateDisplayLabel);
        
        // Any status other than joined is labelled Invited.
        text = participant.getStatus().equals("joined") ? "Joined" : "Invited";
        dateJoinedText.setText(text);
        
        Date date = participant.getDateJoined();
        // The joined-date panel is hidden when the participant has no join date.
        setupDateText(view.findViewById(R.id.participant_edit_DetailsJoined), date, R.id.startDateDisplayTopText, R.id.startDateDisplayBottomText);
        
        TextView shortGraphWorkLargeText = (TextView)view.findViewById(R.id.shortGraphWorkLargeText);
        shortGraphWorkLargeText.setText(String.valueOf(participantData.getAssignmentCount()));
        
        TextView shortGraphCompLargeText = (TextView)view.findViewById(R.id.shortGraphCompLargeText);
        shortGraphCompLargeText.setText(String.valueOf(participantData.getCompletedCount()));
        
        updateParticipantPermissions(participantData);
        
        ImageView imageView = (ImageView)view.findViewById(R.id.participant_edit_image);
        if (profile == null) {
        	text = "";
        }
        else {
        	text = profile.getPhotoPath();
        }
        // The photo is shown only when its file is in storage. The name then turns white with the
        // decorator on, so it stays readable over the image. Otherwise the image is removed from
        // the layout and the name is dark gray.
        if (PhotoUtil.doesImageExistInStorage(text)) {
        	imageView.setVisibility(View.VISIBLE);
			File imgFile = new File(SelmetorApplication.getDir(), text);
			
			imageView.post(new PostImageUpdate(imgFile, imageView));
			name.setTextColor(Color.WHITE);
			PhotoDecorator.toggleColor(true, name, 0, 0x66222222);
		} else {
			imageView.setVisibility(View.GONE);
	        name.setTextColor(Color.DKGRAY);
		}
	}

	private void updateParticipantPermissions(final ParticipantData participantData) {
		RadioGroup radioGroup = (RadioGroup)getView().findViewById(R.id.participant_edit_radioGroup);
    	
    	final Participant participant = participantData.getParticipant();
    	final Project project = participantData.getProject();
    	
    	// Only the value full selects the Shared option. Every other rights value shows as Simple.
    	if (participant.getRights().equals("full")) {
    		radioGroup.check(R.id.participant_edit_radioOption_Shared);
    	}
    	else {
    		radioGroup.check(R.id.participant_edit_radioOption_Simple);
    	}
    	
    	// The listener is attached after the initial check call, so setting the starting option
    	// does not save anything or start a sync. Only a user's change does.
    	RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (R.id.participant_edit_radioOption_Simple == checkedId) {
					participant.setRights("user");
				}
				else if(R.id.participant_edit_radioOption_Shared == checkedId) {
					participant.setRights("full");
				}
				
				participant.setLastUpdate(new Date());
				// The timestamp and the update status mark the row as changed, so the sync sends
				// it.
				participant.setSyncStatus("update");
				String selection = BaseCursorUtil.getWhereEqualToString("participant_serverId", participant.getParticipantId());
				ParticipantCursorUtil.getInstance().updateItemInBackground(ParticipantFragment.this.getActivity().getContentResolver(), 
						participant, selection);
				
				// The handler's callback only logs messages from the sync request.
				Handler handler = new Handler(new OnError());
				Synchronization.handleSyncRequest(ParticipantFragment.this.getActivity(), handler, 0, false);
				
				SelmetorApplication.sendEvent(ParticipantFragment.this.getActivity(), "Participant", "ParticipantEditDone",
						"Edit Participant Done");
			}
        };
        radioGroup.setOnCheckedChangeListener(changeListener);
        
        final View view = getView();
        
        final View sC = view.findViewById(R.id.participant_edit_QuickStatCompletions);
        final View sW = view.findViewById(R.id.participant_edit_QuickStatWork);
        AsyncTask<View, Integer, Void> checkRightsTask = new AsyncTask<View, Integer, Void>() {
        	@Override
        	protected Void doInBackground(View... params) {
		    	// The permission and ownership checks run on the worker thread. The views come in
		    	// as params in the order given to execute: the radio group, then completions, then
		    	// work.
		    	final boolean hasAdmin = ProjectPermissions.hasAdminRights(participant.getProjectId());
		    	String userId = participant.getPersonId();
		    	final boolean isOwner = userId.equals(project.getOwnerId());
		    	final View rView = params[0];
		    	final View sCView = params[1];
		    	final View sWView = params[2];
		    	
				Runnable task = new Runnable() {
		    		public void run() {
				    	// An admin viewing the project owner sees the stats but not the selector,
				    	// because an owner's rights cannot be switched here. A non-admin sees none
				    	// of the three. INVISIBLE keeps the views' layout space.
				    	boolean showPerms = !isOwner && hasAdmin;
				    	rView.setVisibility(showPerms ? View.VISIBLE : View.INVISIBLE);
				    	
				    	sCView.setVisibility(hasAdmin ? View.VISIBLE : View.INVISIBLE);
				    	sWView.setVisibility(hasAdmin ? View.VISIBLE : View.INVISIBLE);
		    		}
				};
        		
		    	Activity activity = ParticipantFragment.this.getActivity();
		    	// If the fragment has been detached from its activity, the visibility update is
		    	// skipped.
		    	if (activity != null) {
		    		activity.runOnUiThread(task);
		    	}
        		
				return null;
        	}
        };
        // The argument order here must match params[0], params[1] and params[2] in doInBackground.
        checkRightsTask.execute(radioGroup, sC, sW);
        
        
	}
	private final class OnError implements Handler.Callback {
		
		
		@Override
		public boolean handleMessage(Message msg) {
			Log.v("EditParticipant", msg.toString());
			// Returning false lets the Handler go on to its own handleMessage after logging.
			return false;
		}
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// The host activity must implement ActivityDataSubject, otherwise this cast throws
    	// ClassCastException.
    	ActivityDataSubject<ParticipantData> subject = (ActivityDataSubject<ParticipantData>)getActivity();
    	subject.attach(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	ActivityDataSubject<ParticipantData> subject = (ActivityDataSubject<ParticipantData>)getActivity();
    	subject.detach(this);
    }
    
    /**
     * Puts the month and day (MMM dd) in the top view and the four-digit year in the bottom view,
     * both looked up inside tmpView. A null date hides the whole panel.
     */
    public void setupDateText(View tmpView, Date date, int top, int bot) {
		if (date != null) {
			tmpView.setVisibility(View.VISIBLE);
			TextView tView = (TextView)tmpView.findViewById(top);
			TextView bView = (TextView)tmpView.findViewById(bot);
			CharSequence year = DateFormat.format("yyyy", date);
			CharSequence dates = DateFormat.format("MMM dd", date);
			bView.setText(year);
			tView.setText(dates);
		} else {
			tmpView.setVisibility(View.GONE);
		}
	}
}
