/*
 * Base activity for editing the step flow of one Work. It takes the Work from the intent extras
 * and saved state, and makes a random id if neither gives one. The flow file is loaded through a
 * loader backed by GraphFileCacheAdapter, and observers are attached to the graph and each step.
 * Graph changes call abstract hooks that subclasses implement and save the graph in the
 * background; step edits go to modifiedStep. Subclasses must call startLoadingGraph to load
 * anything. The launch button checks the views, saves, and then runs an assignment loader whose
 * results go to FlowInvocationManager.
 */
package com.selmetor.management.library.steps;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selmetor.engine.framework.android.editors.ChoiceStepEdit;
import com.selmetor.engine.framework.android.editors.ConfirmStepEdit;
import com.selmetor.engine.framework.android.editors.FeedStepEdit;
import com.selmetor.engine.framework.android.editors.FormStepEdit;
import com.selmetor.engine.framework.android.editors.InformationStepEdit;
import com.selmetor.engine.framework.android.editors.MultiChoiceStepEdit;
import com.selmetor.engine.framework.android.editors.NoteEntryStepEdit;
import com.selmetor.engine.framework.android.editors.PhotoStepEdit;
import com.selmetor.engine.framework.android.editors.QAStepEdit;
import com.selmetor.engine.framework.android.editors.StepEditFragment;
import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.model.FeedStep;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.model.NoteEntryStep;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.api.IfcGraphObserver;
import com.selmetor.engine.framework.api.IfcStepObserver;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.authentication.HandlerSyncRequests;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.flow.FlowInvocationManager;
import com.selmetor.management.library.work.AssignmentLoaderInvoker;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class StepActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<GraphFileObject>,
																	   StepListFragment.Callbacks
{
	/**
	 * Set by onLoadFinished; null until the first load finishes and again after onLoaderReset.
	 */
	protected Graph			graph;
	/**
	 * Filled from intent extras in onCreate; its work id names the flow file and owns the file
	 * records written by saveFile.
	 */
	protected Work work				= new Work();

	public static final String	KEY_SELECT_STEP_TYPE	= "selStepType";
	
	/**
	 * Maps a step model's canonical class name to the editor fragment class that getFragment
	 * instantiates; filled by the static block below.
	 */
	protected static HashMap<String, Class<? extends StepEditFragment>>	map	= new HashMap<>(3);

	/**
	 * Assigned only in onCreateLoader, so markDone needs the graph loader to have been created
	 * first.
	 */
	private GraphFileCacheAdapter				adapter;

	private static final int					GRAPH_LOADER	= 1;
	private static final String					TAG				= "StepListActivity";
	/**
	 * With project "p1" and work "w1" this formats to "projs/p1/flows/w1.flow"; DIR_PATH_FORMAT
	 * gives "projs/p1/flows" and FORMAT_FLOW_NAME gives "w1.flow".
	 */
	private static final String					FILE_PATH_FORMAT	= "projs/{0}/flows/{1}.flow";
	private static final String					DIR_PATH_FORMAT		= "projs/{0}/flows";
	private static final String					FORMAT_FLOW_NAME	= "{0}.flow";
	private static final String					FAILURE_CREATING	= "Failure creating instance of: ";
	/**
	 * Bundle key that keeps the work id across activity recreation.
	 */
	private static final String					STATE_WORK_SERVER_ID	= "workServerId";
	private static final int ASSIGNMENT_LOADER_ID = 138882;
	/**
	 * Added steps get the step observer so their later edits are reported. Additions and flow
	 * changes refresh the view and save the graph; removals detach the observer and notify the
	 * subclass without saving here.
	 */
	private IfcGraphObserver observer = new IfcGraphObserver() {
		
		@Override
		public void removedStep(Step step)
		{
			step.detach(stepObserver);
			StepActivity.this.removedStep(step);
		}
		
		@Override
		public void flowChanged()
		{
			StepActivity.this.updateView(graph);
			saveGraph();
		}
		
		@Override
		public void addedStep(Step step)
		{
			step.attach(stepObserver);
			StepActivity.this.updateView(graph);
			saveGraph();
		}
	};
	protected abstract void updateView(Graph graph);
	protected abstract void handleBackButton();
	protected abstract void removedStep(Step step);
	protected abstract void modifiedStep(Step step);
	protected abstract void loadedGraph(Graph graph);
	
	/**
	 * Forwards each edit of an observed step to the subclass hook of the same name.
	 */
	private IfcStepObserver stepObserver = new IfcStepObserver() {
		
		@Override
		public void modifiedStep(Step step)
		{
			StepActivity.this.modifiedStep(step);
		}
	};
	private HandlerSyncRequests handler;
	private static final int REQUEST_CODE_FLOWINV = 2002;
	/**
	 * REQUEST_CODE_FLOWINV is passed here, and onActivityResult forwards every result to this
	 * manager.
	 */
	private FlowInvocationManager flowInvocationManager = new FlowInvocationManager(this,
																					REQUEST_CODE_FLOWINV);
	/**
	 * Created on the first invokeWorkFlow and reused for later assignment loads.
	 */
	private AssignmentLoaderInvoker assignmentLoaderHandler;

	static
	{
		map.put(ChoiceStep.class.getCanonicalName(), ChoiceStepEdit.class);
		map.put(MultiChoiceStep.class.getCanonicalName(), MultiChoiceStepEdit.class);
		map.put(InformationStep.class.getCanonicalName(), InformationStepEdit.class);
		map.put(ConfirmStep.class.getCanonicalName(), ConfirmStepEdit.class);
		map.put(PhotoStep.class.getCanonicalName(), PhotoStepEdit.class);
		map.put(QAStep.class.getCanonicalName(), QAStepEdit.class);
		map.put(NoteEntryStep.class.getCanonicalName(), NoteEntryStepEdit.class);
		map.put(FeedStep.class.getCanonicalName(), FeedStepEdit.class);
		map.put(FormStep.class.getCanonicalName(), FormStepEdit.class);
	}

	/**
	 * Acts only when the file exists under the app directory. The file name becomes the fileid
	 * key, so "projs/p1/flows/w1.flow" looks up "w1.flow". If rows match, the first one is marked
	 * "new" with the current time and updated in the background. Otherwise a new row owned by this
	 * Work and holding the relative path is inserted.
	 */
	@Override
	public void saveFile(String relativePathId)
	{
		if (doesFileExist(relativePathId))
		{
			File file = new File(SelmetorApplication.getDir(), relativePathId);

			ContentResolver cr = getContentResolver();
			FileObjectCursorUtil util = FileObjectCursorUtil.getInstance();
			String fileId = file.getName();
			if (fileId != null && fileId.length() != 0)
			{
				String where = BaseCursorUtil.getWhereEqualToString("fileid",
																	fileId);
				FileObject[] items = util.getItems(cr, where);
				if (items.length > 0)
				{
					items[0].setSyncStatus("new");
					items[0].setLastUpdated(new Date());
					util.updateItemInBackground(cr, items[0], where);
				}
				else
				{
					FileObject fileObj = new FileObject();
					fileObj.setFileId(fileId);
					fileObj.setOwnerId(work.getWorkId());
					fileObj.setOwnerType(Work.class.getCanonicalName());
					fileObj.setSyncStatus("new");
					fileObj.setLastUpdated(new Date());
					fileObj.setRelativeFilePath(relativePathId);
					util.insertItemInBackground(cr, fileObj);
				}
			}
		}
	}

	/**
	 * Null or empty paths return false without touching the disk; other paths are resolved against
	 * the app directory.
	 */
	public static boolean doesFileExist(String path)
	{
		return TextUtils.isEmpty(path) ? false : new File(SelmetorApplication.getDir(), path).exists();
	}

	@Override
	protected void onCreate(Bundle savedIntanceState)
	{
		super.onCreate(savedIntanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(false);
			
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setIcon(null);
			actionBar.setCustomView(null);
			actionBar.hide();
		}
		// Runs after the action bar is hidden; work must be filled before any loader or path
		// method reads it.
		getDataFromIntent(savedIntanceState);
	}

	/**
	 * Extras are read first, then a saved work id overrides them. A recreated activity therefore
	 * keeps the id it had, even one it generated itself; otherwise it would make a new UUID and
	 * open a different flow file.
	 */
	private void getDataFromIntent(Bundle savedIntanceState)
	{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		WorkCursorUtil.getInstance().extractFromBundle(extras, work);
		boolean st = false;
		st = savedIntanceState != null && savedIntanceState.containsKey(STATE_WORK_SERVER_ID);
		if (st)
		{
			work.setWorkId(savedIntanceState.getString(STATE_WORK_SERVER_ID));
		}
		if (TextUtils.isEmpty(work.getWorkId()))
		{
			String newWorkId = UUID.randomUUID().toString();
			work.setWorkId(newWorkId);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Returns true when the layout has no sliding pane, treating a single-pane layout as always
	 * open.
	 */
	public boolean isPaneOpened()
	{
		boolean result = true;
		SlidingPaneLayout layout = (SlidingPaneLayout) findViewById(R.id.step_list_SlidingPane);
		if (layout != null)
		{
			result = layout.isOpen();
		}
		return result;
	}

	public void markDone()
	{
		adapter.markDoneUsing(getFlowFileName());
	}

	/**
	 * Configures the shared adapter with the flow directory, file name, an empty template and the
	 * work and project ids before handing back its loader.
	 */
	public Loader<GraphFileObject> onCreateLoader(int loaderId, Bundle args)
	{
		adapter = GraphFileCacheAdapter.getInstance(this);
		String path = getBasePath();
		adapter.setBasePath(path);
		adapter.setFilename(getFlowFileName());
		adapter.setTemplate("");
		adapter.setWorkId(work.getWorkId());
		adapter.setProjectId(work.getProjectId());
		return adapter.getLoader(this);
	}

	/**
	 * The graph observer is attached and loadedGraph is called before the step observers are
	 * attached to the existing steps.
	 */
	public void onLoadFinished(Loader<GraphFileObject> loader, final GraphFileObject graphFile)
	{
		this.graph = graphFile.getGraph();
			if (graph != null)
			{
				graph.attach(observer);
				loadedGraph(graph);
				final List<Step> steps = graph.getFlow().getStep();
				for (Step step : steps)
				{
					step.attach(stepObserver);
				}
			}
	}

	/**
	 * The fragment receives the current graph before the observers are detached and the field is
	 * cleared.
	 */
	@Override
	public void onLoaderReset(Loader<GraphFileObject> loader)
	{
		StepListFragment slf = (StepListFragment) getSupportFragmentManager().findFragmentById(R.id.step_list);
		if (slf != null)
		{
			slf.updateGraph(graph);
		}
		if (graph != null)
		{
			graph.detach(observer);
			final List<Step> steps = graph.getFlow().getStep();
			for (Step step : steps)
			{
				step.detach(stepObserver);
			}
			graph = null;
		}
	}

	/**
	 * The handler is created on the first save and reused; the file is saved under the name from
	 * getFlowFileName.
	 */
	protected void saveGraph()
	{
		GraphFileCacheAdapter adapter = GraphFileCacheAdapter.getInstance(this);
		if (handler == null)
		{
			handler = new HandlerSyncRequests(this);
		}
		adapter.saveItemInBackground(getFlowFileName(), handler);
	}

	/**
	 * Does nothing while finishing. The first call creates the loader and forces a load only if it
	 * has not started. Later calls restart it and always force a reload so the file is read again.
	 */
	protected void startLoadingGraph()
	{
		if (!isFinishing())
		{
			LoaderManager loaderManager = getSupportLoaderManager();
			Loader<GraphFileObject> loader = loaderManager.getLoader(GRAPH_LOADER);
			if (loader == null)
			{
				loader = loaderManager.initLoader(GRAPH_LOADER, null, this);
				if (!loader.isStarted())
				{
					loader.forceLoad();
				}
			}
			else
			{
				loader = loaderManager.restartLoader(GRAPH_LOADER, null, this);
				loader.forceLoad();
			}
		}
	}

	public String getFlowFilePath()
	{
		String path = MessageFormat.format(FILE_PATH_FORMAT, work.getProjectId(), work.getWorkId());
		return path;
	}

	public String getBasePath()
	{
		String path = MessageFormat.format(DIR_PATH_FORMAT, work.getProjectId());
		return path;
	}

	public String getFlowFileName()
	{
		return MessageFormat.format(FORMAT_FLOW_NAME, work.getWorkId());
	}

	/**
	 * Looks up the editor class and creates it through its no-argument constructor; instantiation
	 * and access failures are logged and return null.
	 */
	public StepEditFragment getFragment(String stepClassName)
	{
		StepEditFragment fragment = null;
		try
		{
			Class<? extends StepEditFragment> stepEditClass = map.get(stepClassName);
			fragment = stepEditClass.newInstance();
		}
		catch (InstantiationException e)
		{
			Log.e(TAG, FAILURE_CREATING + stepClassName, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(TAG, FAILURE_CREATING + stepClassName, e);
		}
		return fragment;
	}

	@Override
	public Graph getGraph()
	{
		return graph;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString(STATE_WORK_SERVER_ID, work.getWorkId());
		super.onSaveInstanceState(outState);
	}
	
	public void commitWorkDataSyncly()
	{
		saveGraph();	
	}

	
	/**
	 * Proceeds only when getDataFromViews returns true. The loader bundle always carries the work
	 * id, and for the "notes" flow type also the creator's id. The assignment loader uses the same
	 * create-or-restart pattern as the graph loader.
	 */
	public void invokeWorkFlow()
	{
		if (work != null)
		{
			boolean dataIntegrity = getDataFromViews();
			if (dataIntegrity) 
			{
				commitWorkDataSyncly();
				saveGraph();
				flowInvocationManager.setItemClicked(true);
				flowInvocationManager.setWork(work);
				if (assignmentLoaderHandler == null)
				{
					assignmentLoaderHandler = new AssignmentLoaderInvoker(flowInvocationManager);
				}
				LoaderManager loaderManager = getSupportLoaderManager();
				// Loader arguments select the assignment for this work
				Bundle bundle = new Bundle();
				String flowId = work.getWorkId();
				bundle.putString("sel_workId", flowId);
				
				if (work.getFlowType().equals("notes"))
				{
					String personId = work.getCreatedById();
					bundle.putString("sel_person_id", personId);
				}

				Loader<?> assignmentLoader = loaderManager.getLoader(ASSIGNMENT_LOADER_ID);
				if (assignmentLoader == null)
				{
					assignmentLoader = loaderManager.initLoader(ASSIGNMENT_LOADER_ID, 
																bundle, 
																assignmentLoaderHandler);
					assignmentLoader.forceLoad();
				}
				else
				{
					assignmentLoader = loaderManager.restartLoader(ASSIGNMENT_LOADER_ID, bundle, assignmentLoaderHandler);
					assignmentLoader.forceLoad();
				}
			}
		}
	}
	
	/**
	 * The base version returns false, so invokeWorkFlow does nothing unless a subclass overrides
	 * this.
	 */
	protected boolean getDataFromViews() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		flowInvocationManager.onResult(requestCode, resultCode, data);
	}
	
	/**
	 * Click listeners are set again on every resume, and the layout is expected to contain both
	 * the launch and back views.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		View button = findViewById(R.id.step_list_launch);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				invokeWorkFlow();
			}
		});
		button = findViewById(R.id.step_list_back);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleBackButton();
			}
		});
	}

		
}
