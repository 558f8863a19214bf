/*
 * Base activity that loads one work item and its project by local row id and shares them with
 * attached observers. setupLoaders reads the ids from the launching intent or the saved state,
 * then starts the project and work loaders. Their callbacks store the result, recompute edit
 * permission for the current user and push the item to each observer. setupContentObservers
 * reloads whenever work or project content changes, and the ids and assignment id are saved and
 * restored across recreation.
 */
package com.selmetor.management.library.work;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectLoader;

import java.util.ArrayList;

public class WorkAbstractActivity extends FragmentActivity
{

	public static final String LOCAL_SEL_WORK_ID = "work_local_id";
	public static final String LOCAL_SEL_PROJ_ID = "proj_local_id";
	public static final String SERVER_SEL_ASSIGN_ID = "assignId";
	/**
	 * Loader ids within this activity's support LoaderManager; each is paired with one lazily
	 * created callbacks object.
	 */
	private static final int PROJECT_LOADER = 1;
	private static final int WORK_LOADER = 2;

	private WorkPermissions permissions = new WorkPermissions();
	private boolean canEdit;

	private WorkLoaderCallbacks workLoaderCallbacks;
	private ProjectLoaderCallbacks projectLoaderCallbacks;

	/**
	 * Created once and reused, so observers attached earlier keep getting updates after the loader
	 * is restarted.
	 */
	public ProjectLoaderCallbacks getProjectLoaderCallbacks()
	{
		if( projectLoaderCallbacks == null)
		{
			projectLoaderCallbacks = new ProjectLoaderCallbacks();
		}
		return projectLoaderCallbacks;
	}

	public WorkLoaderCallbacks getWorkLoaderCallbacks()
	{
		if( workLoaderCallbacks == null)
		{
			workLoaderCallbacks = new WorkLoaderCallbacks();
		}
		return workLoaderCallbacks;
	}

	/**
	 * Local row ids of the work and project; they stay -1 until read from the intent or saved
	 * state.
	 */
	protected long workId = -1;
	protected long projectId = -1;
	protected String assignId;

	protected Work work;
	protected Project project ;

	public class ProjectLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Project>,
			ActivityDataSubject<Project>
	{
		/**
		 * Observers are notified in the order attached; adding the same observer twice notifies it
		 * twice.
		 */
		private ArrayList< ActivityDataObserver<Project> > observers = new ArrayList<ActivityDataObserver<Project>>();

		@Override
		public Loader<Project> onCreateLoader(int id, Bundle args)
		{
			ProjectLoader projectLoader = new ProjectLoader( WorkAbstractActivity.this.getApplicationContext() );
			projectLoader.setDataItemId( projectId );
			return projectLoader;
		}

		@Override
		public void onLoadFinished(Loader<Project> loader, Project data)
		{
			// Activity state is updated before observers run, so an observer reading the activity
			// sees the new project.
			updateProject( data );
			notifyObservers( data );
		}

		@Override
		public void onLoaderReset(Loader<Project> loader)
		{

		}

		@Override
		public void attach( ActivityDataObserver<Project> observer )
		{
			observers.add( observer );

			// An observer attached after a load gets the current project at once instead of
			// waiting for the next load.
			if( project != null) observer.updateItem( project );
		}

		@Override
		public void detach( ActivityDataObserver<Project> observer )
		{
			observers.remove( observer );
		}

		@Override
		public void notifyObservers( Project item )
		{
			for(ActivityDataObserver<Project> observer : observers)
			{
				observer.updateItem( item );
			}
		}
	}

	public class WorkLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Work>,
			ActivityDataSubject<Work>
	{
		private ArrayList<ActivityDataObserver<Work>> observers = new ArrayList<ActivityDataObserver<Work>>();

		@Override
		public Loader<Work> onCreateLoader(int id, Bundle args)
		{
			WorkLoader workLoader = new WorkLoader( WorkAbstractActivity.this.getApplicationContext() );
			// workId is read when the loader is created, so a setWorkId call takes effect on the
			// next workLoaderSetup.
			workLoader.setDataItemId( workId );
			return workLoader;
		}

		@Override
		public void onLoadFinished(Loader<Work> loader, Work work )
		{
			updateWork( work );
			notifyObservers( work );
		}

		@Override
		public void onLoaderReset(Loader<Work> loader)
		{

		}

		@Override
		public void attach( ActivityDataObserver<Work> observer)
		{
			observers.add( observer );

			// Same immediate delivery as for projects when a work item is already loaded.
			if( work != null) observer.updateItem( work );
		}

		@Override
		public void detach( ActivityDataObserver<Work> observer )
		{
			observers.remove( observer );
		}

		@Override
		public void notifyObservers( Work item )
		{
			for( ActivityDataObserver<Work> observer : observers )
			{
				observer.updateItem( item );
			}
		}
	}

	public void setupLoaders(Bundle savedInstanceState)
	{
		extractBundleData(savedInstanceState);
		projectLoaderSetup();
		workLoaderSetup();
	}
	private void extractBundleData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		// Intent extras are used only on first creation; after recreation the saved bundle wins. A
		// missing long extra reads as 0.
		if( savedInstanceState == null && extras != null)
		{	// pass in from other activity
			workId = extras.getLong( LOCAL_SEL_WORK_ID );
			projectId = extras.getLong( LOCAL_SEL_PROJ_ID );
			assignId = extras.getString( SERVER_SEL_ASSIGN_ID );
		}else
		{
			// restore from saved state
			onRestoreState(savedInstanceState);
		}
	}

	protected void workLoaderSetup()
	{
		LoaderManager loaderManager = getSupportLoaderManager();
		Loader<Object> workLoader = loaderManager.getLoader( WORK_LOADER );
		// A new loader is initialised, an existing one restarted so it reads the current workId;
		// forceLoad starts the load immediately.
		if( workLoader == null)
		{
			loaderManager.initLoader( WORK_LOADER, null, getWorkLoaderCallbacks() ).forceLoad();
		}else
		{
			loaderManager.restartLoader( WORK_LOADER, null, getWorkLoaderCallbacks() ).forceLoad();
		}
	}

	protected LoaderManager projectLoaderSetup()
	{
		LoaderManager loaderManager = getSupportLoaderManager();
		Loader<Object> projectLoader = loaderManager.getLoader( PROJECT_LOADER );
		if( projectLoader == null)
		{
			ProjectLoaderCallbacks plcb = getProjectLoaderCallbacks();
			loaderManager.initLoader( PROJECT_LOADER, null, plcb ).forceLoad();
		}else
		{
			ProjectLoaderCallbacks plcb = getProjectLoaderCallbacks();
			loaderManager.restartLoader( PROJECT_LOADER, null, plcb ).forceLoad();
		}
		return loaderManager;
	}

	public void updateWork(final Work work)
	{
		this.work = work;
		String currentUserId = ApplicationSettings.getCurrentUserId( this );
		// canEdit backs isEditable; invalidateOptionsMenu rebuilds the options menu so it reflects
		// the new permission.
		canEdit = permissions.canEdit( work, currentUserId );
		invalidateOptionsMenu();
	}

	public void updateProject(final Project project)
	{
		this.project = project;
		// A null project restarts the project loader, so loading is retried until a project
		// arrives.
		if(project == null) { projectLoaderSetup(); }
	}

	public long getWorkId()
	{
		return workId;
	}

	public void setWorkId(long workId)
	{
		this.workId = workId;
	}

	protected ContentObserver workObserver;
	protected ContentObserver projectObserver;

	/**
	 * Both observers listen with notifyForDescendants true, so a change to any URI under either
	 * content URI, such as one row, restarts the matching loader.
	 */
	public void setupContentObservers()
	{
		// The handlers bring onChange to the main thread, where the loaders are restarted.
		workObserver = new ContentObserver( new Handler() )
		{
			@Override
			public void onChange(boolean selfChange)
			{
				super.onChange( selfChange );
				workLoaderSetup();
			}
		};
		projectObserver = new ContentObserver( new Handler() ){
			@Override
			public void onChange(boolean selfChange)
			{
				super.onChange( selfChange );
				projectLoaderSetup();
			}
		};

		ContentResolver contentResolver = getContentResolver();
		contentResolver.registerContentObserver( WorkContentProvider.CONTENT_URI,true,workObserver );
		contentResolver.registerContentObserver( ProjectContentProvider.CONTENT_URI,true,projectObserver );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ContentResolver contentResolver = getContentResolver();
		contentResolver.unregisterContentObserver( projectObserver );
		contentResolver.unregisterContentObserver( workObserver );
	}

	public boolean isEditable()
	{
		return canEdit;
	}

	public String getAssignId()
	{
		return assignId;
	}

	public void setAssignId(String assignId)
	{
		this.assignId = assignId;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState( outState );
		// These keys are the same as the intent extra keys, so extractBundleData and
		// onRestoreState read the same names.
		outState.putLong( LOCAL_SEL_PROJ_ID, projectId );
		outState.putLong( LOCAL_SEL_WORK_ID, workId );
		outState.putString( SERVER_SEL_ASSIGN_ID, assignId );
	}

	protected void onRestoreState(Bundle savedInstanceState)
	{
		// Each value is restored only if its key is present; otherwise the field keeps its current
		// value.
		if( savedInstanceState.containsKey( LOCAL_SEL_PROJ_ID ) )
		{
			projectId = savedInstanceState.getLong( LOCAL_SEL_PROJ_ID );
		}
		if( savedInstanceState.containsKey( LOCAL_SEL_WORK_ID ) )
		{
			workId = savedInstanceState.getLong( LOCAL_SEL_WORK_ID );
		}
		if( savedInstanceState.containsKey( SERVER_SEL_ASSIGN_ID ) )
		{
			assignId = savedInstanceState.getString( SERVER_SEL_ASSIGN_ID );
		}
	}
}
