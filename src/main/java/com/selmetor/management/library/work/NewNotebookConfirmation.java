/*
 * Dialog that asks for a notebook name and creates a new notes-type work item in the set project.
 * Pressing continue starts or restarts a loader that reads the notebook template graph, while a
 * progress view replaces the content. When the graph arrives, a background task inserts the work
 * row and an assignment of it to the current user, saves the template flow under a new id and
 * touches the project, and the dialog closes. setProjectId must be called before that task runs,
 * since the work row and the saved flow both use it.
 */
package com.selmetor.management.library.work;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.provider.GraphFlowLoader;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.steps.GraphFileCacheAdapter;

import java.util.Date;
import java.util.UUID;

public class NewNotebookConfirmation extends DialogFragment
	implements LoaderManager.LoaderCallbacks<Graph>
{
	private static final String NOTEBOOKTEMPLATE_XML = "notebooktemplate.xml";
	/**
	 * Fixed id under which this fragment's LoaderManager keeps the template loader.
	 */
	private static final int LOADER_ID = 7888;
	private View closeButton;
	private View contentView;
	private TextView editNameView;
	private View progressView;
	private View continueButton;
	private String projectId;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		final View inflated = inflater.inflate( R.layout.notebook_new, container, true );
		closeButton = inflated.findViewById( R.id.notebook_new_close );
		contentView = inflated.findViewById( R.id.notebook_new_top_content );
		editNameView = (TextView) inflated.findViewById( R.id.notebook_new_editText );
		progressView = inflated.findViewById( R.id.notebook_new_progress );

		continueButton = inflated.findViewById( R.id.notebook_new_continue );
		closeButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeDialog();
			}
		} );


		continueButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startCreatingNewNotebook();
			}
		} );

		return inflated;
	}

	protected void startCreatingNewNotebook()
	{
		LoaderManager lm = getLoaderManager();
		Loader createNotebookLoader = lm.getLoader( LOADER_ID );
		// initLoader on an existing id would reuse the old loader and its delivered graph, so a
		// repeated press restarts it to load the template again.
		if (createNotebookLoader == null)
		{
			lm.initLoader( LOADER_ID, null, this );
		} else
		{
			lm.restartLoader( LOADER_ID, null, this );
		}
	}

	protected void closeDialog()
	{
		getDialog().dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NO_FRAME, R.style.dialog );
	}

	@Override
	public Loader<Graph> onCreateLoader(int id, Bundle bundle)
	{
		// Hides the name field and shows progress until the template arrives; onLoadFinished
		// closes the dialog rather than restoring these views.
		contentView.setVisibility( View.INVISIBLE );
		progressView.setVisibility( View.VISIBLE );

		GraphFlowLoader loader = new GraphFlowLoader( getActivity() );
		loader.setTemplateName( NOTEBOOKTEMPLATE_XML );
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Graph> loader, final Graph graph)
	{
		// Captured on the main thread before closeDialog runs, because getActivity returns null
		// once the fragment is detached.
		final FragmentActivity hostActivity = getActivity();
		AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>()
		{
			@Override
			protected Void doInBackground(Integer... params)
			{
				// The activity is taken before the dialog is closed; if it was already gone, nothing
				// is created.
				FragmentActivity activity = hostActivity;
				if( activity != null)
				{
					// The creator is also made the assignee and assigner, so the new assignment's
					// person matches the current user.
					String createdById = ApplicationSettings.getCurrentUserId( SelmetorApplication.getContext() );
					ContentResolver cr = activity.getContentResolver();
					Work work = new Work();
					work.setName( getNotebookName() );
					// The value new matches the work_status query SyncWorkAdapter uses to find
					// locally created work.
					work.setStatus( "new" );
					work.setFlowType( "notes" );
					work.setCreatedById( createdById );
					work.setProjectId( projectId );
					// One random UUID serves as the work id and is reused for the assignment link
					// and the flow file key.
					work.setWorkId( UUID.randomUUID().toString() );
					// One timestamp is shared by creation, last update and assignment date so the
					// three agree.
					Date createdOn = new Date();
					work.setCreatedOn( createdOn );
					work.setLastUpdate( createdOn );

					// The work row is inserted before the assignment that refers to it by work id.
					WorkCursorUtil.getInstance().insertItem( cr, work );

					Assignment workAssignment = new Assignment();
					workAssignment.setAssignmentId( UUID.randomUUID().toString() );
					workAssignment.setAssignedById(createdById);
					workAssignment.setPersonId( createdById );
					workAssignment.setStatus( "reviewed" );
					workAssignment.setSyncStatus( "new" );
					workAssignment.setAssignedOn( createdOn );
					workAssignment.setWorkId( work.getWorkId() );
					workAssignment.setNotified( "yes" );

					AssignmentCursorUtil.getInstance().insertItem( cr, workAssignment );

					// Hyphens are stripped before prefixing, e.g. a work id ab-12 gives the flow
					// id flowab12.
					String uquifiedWorkId = work.getWorkId().replace( "-", "" );
					String newDiagramId = "flow" + uquifiedWorkId;
					graph.getFlow().setId( newDiagramId );

					// The flow is saved under the project id and work id, the same pair the
					// inserted work row carries.
					GraphFileCacheAdapter.saveFlow( graph.getFlow(), projectId, work.getWorkId() );
					ProjectCursorUtil.getInstance().touchObject( cr, work.getProjectId() );
				}
				return null;
			}
		};
		task.execute( 0 );
		// The dialog closes right away, before the task finishes; the task still reads
		// editNameView and projectId from this fragment while it runs.
		closeDialog();
	}

	private String getNotebookName()
	{
		CharSequence editedNotebookName = editNameView.getText();
		// An empty field yields New Notebook; otherwise the typed text is used as is, without
		// trimming.
		return TextUtils.isEmpty( editedNotebookName ) ? "New Notebook" : editedNotebookName.toString();
	}

	@Override
	public void onLoaderReset(Loader<Graph> loader)
	{

	}

	public String getProjectId()
	{
		return projectId;
	}

	/**
	 * Must be set before continue is pressed; the background task reads it when building the work
	 * and saving the flow.
	 */
	public void setProjectId(String projectId)
	{
		this.projectId = projectId;
	}
}
