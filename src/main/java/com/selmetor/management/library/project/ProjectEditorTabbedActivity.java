/*
 * Hosts the project editor. onCreate starts either a new Project with a random UUID or one built
 * from intent extras carrying "_id", and the details fragment registers itself so that Done can
 * pull its fields. projectEditDone validates through the fragment, then inserts or updates the
 * project, records the cover image as a FileObject marked for sync, makes a backup, requests a
 * sync and finishes. Cancel finishes without saving.
 */
package com.selmetor.management.library.project;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.backups.DataBackupService;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.participant.ParticipantCreatorUtil;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class ProjectEditorTabbedActivity extends FragmentActivity {

	private ProjectDetailsEditFragment detailsFragment;
	/**
	 * The fragment reads this instance on first creation, and getProjectData and projectEditDone
	 * write into it in place.
	 */
	private Project project = new Project();

	private String owner;

	/**
	 * Logs messages from the sync handler and returns false, so the Handler's own handleMessage
	 * still runs.
	 */
	private final class OnError implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			Log.v("EditAssignments", msg.toString());
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		View button;

		button = findViewById(R.id.project_editor_button_done);
		button.setOnClickListener(getDoneClickListener());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_project_editor);

		owner = ApplicationSettings.getCurrentUserId(getApplicationContext());

		// hide the title and logo in the action bar
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayUseLogoEnabled(false);
        }

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Without an "_id" extra the project is new; projectEditDone treats an id below 1 as an
		// insert.
		if (extras == null || !extras.containsKey("_id")) {
			project.setProjectId(UUID.randomUUID().toString());
		}
		else {
			getDataFromIntent();
		}
	}

	@NonNull
	private View.OnClickListener getDoneClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				projectEditDone();
			}
		};
	}

	private void getDataFromIntent() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		ProjectCursorUtil.getInstance().extractFromBundle(extras, project);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int id = item.getItemId();
		// The menu item and the done button both go through projectEditDone.
		if (id == R.id.project_edit_done) {
			projectEditDone();
		} else if (id == R.id.project_edit_cancel) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Returns true when validation fails and the activity stays open, and false after saving and
	 * finishing.
	 */
	public boolean projectEditDone() {
		boolean kontinue = getDataFromViews();

		if (!kontinue) return true;

			ContentResolver cr = getContentResolver();
			long id = getProject().getId();

			ProjectCursorUtil cursorUtil = ProjectCursorUtil.getInstance();

			// New project: status "new", owner and matching created and updated times are set
			// before insert, and the creator is then added as a participant with "joined" and
			// "full".
			if (id < 1) {
				project.setStatus("new");
				project.setOwnerId(owner);
				Date date = new Date();
				project.setCreatedOn(date);
				project.setLastUpdate(date);

				cursorUtil.insertItem(cr, getProject());

				// add the project creator as the first participant
				String projectId1 = getProject().getProjectId();
				String personId = ApplicationSettings.getCurrentUserId(getApplicationContext());

				ParticipantCreatorUtil.createParticipant(cr, projectId1, personId, "joined", "full");

				// Selmetor Analytics
				SelmetorApplication.sendEvent(this, "Project", "ProjectNewCreated",
						"New Project Created");
			} else {
				// To avoid upload a synced/uploaded file
				String status = project.getStatus();
				// A project that was never synced stays "new"; any other status, such as "synced",
				// becomes "update".
				project.setStatus("new".equals(status) ? "new" : "update");

				project.setLastUpdate(new Date());
				cursorUtil.updateItem(cr, project, "_id=" + id);

				// Selmetor Analytics
				SelmetorApplication.sendEvent(this, "Project", "ProjectEditDone",
						"Edit Project Done");
			}

			// Update the cover image
			FileObjectCursorUtil util = FileObjectCursorUtil.getInstance();
			// The file id is the cover path's last segment, so projs/p1/pics/abc.jpg gives
			// abc.jpg.
			File file = new File(project.getCoverImageFilePath());
			String fileId = file.getName();

			if (fileId != null && fileId.length() != 0) {
				String where = BaseCursorUtil.getWhereEqualToString("fileid", fileId);
				FileObject [] items;
				items = util.getItems(cr, where);
				// An existing record is reset to sync status "new" so it uploads again; otherwise
				// a record owned by this project is created with the relative path.
				if (items.length > 0) {
					items[0].setSyncStatus("new");
					items[0].setLastUpdated(new Date());
					util.updateItem(cr, items[0], where);
				}
				else {
					FileObject fileObj = new FileObject();
					fileObj.setFileId(fileId);
					fileObj.setOwnerId(project.getProjectId());
					fileObj.setOwnerType(Project.class.getCanonicalName());
					fileObj.setSyncStatus("new");
					fileObj.setLastUpdated(new Date());
					fileObj.setRelativeFilePath(project.getCoverImageFilePath());

					util.insertItem(cr, fileObj);
				}
			}

			// Creates the backup file if necessary
			DataBackupService.makeBackup(project.getProjectId());

			Handler handler = new Handler(new OnError());
			Synchronization.handleSyncRequest(this, handler, 0, false);
			finish();

			return false;
		}

	private boolean getDataFromViews() {
		return detailsFragment.getProjectData(project);
	}

	/**
	 * The fragment calls this from onCreateView; projectEditDone needs it set before it runs.
	 */
	public void setDetailsFragment(ProjectDetailsEditFragment fragment) {
		detailsFragment = fragment;
	}

	public Project getProject() {
		return project;
	}
}
