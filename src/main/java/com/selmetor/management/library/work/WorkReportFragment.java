/*
 * Shows the report screen for one work item. The activity's work and project loader callbacks push
 * items into the two observers attached in onAttach. Each work item is stored, fills the header
 * and flow type row, then starts the summary load. That load's result fills the two count fields
 * and the chart grid, whose views viewMap keeps by adapter item id so reloads reuse them. Changes
 * under the report setting and assignment URIs rerun the summary load. The email button starts a
 * CSV load whose file goes to a send chooser.
 */
package com.selmetor.management.library.work;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.toolset.FlowTypeAdapter;
import com.selmetor.management.library.toolset.FlowTypeOptions;
import com.selmetor.report.framework.android.build.ReportSettingContentProvider;
import com.selmetor.report.framework.android.data.InfoGraphData;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Displays the work report which consists of the following:
 * 1. Stats (assignments and completed workflows)
 * 2. Workflow collected data shown graphically
 * It also offers an email button for the collected data.
 */
public final class WorkReportFragment extends Fragment {
	/** The identifier for loading CSV data. */
	private static final int LOADER_ID_CSV = 11;
	/**
	 * Screen name reported to the application in onCreate.
	 */
	private static final String VIEW_NAME = "Work Report View";
	/** The identifier for loading the report summary. */
	private static final int LOADER_ID_SUMMARY = 10;
	/** Maintains a map of the created views */
	private HashMap<Long,View> viewMap = new HashMap<Long,View>();
	/**
	 * MessageFormat pattern for the folder that holds a project's flows; getBasePath replaces {0}
	 * with the project id.
	 */
	private static final String FLOW_PATH_FORMAT = "projs/{0}/flows";
	/**
	 * getFlowFileName replaces {0} with the work id, so each work item has its own flow file in
	 * that folder.
	 */
	private static final String FORMAT_FLOW_NAME = "{0}.flow";
	/**
	 * Set by WorkObserver and null until the first work item arrives; both loaders read their ids
	 * from it.
	 */
	private Work work;
	private Project project;
	/**
	 * Backs flowTypesRow; setSelectedFlowType clears and refills it so the row redraws with the
	 * current selection.
	 */
	private FlowTypeAdapter flowTypeAdapter;
	/** Handle receiving data for us. */
	private WorkObserver workObserver;

	/**
	 * The GridLayout that receives chart views directly in updateGridItems; it is never bound to
	 * the adapter.
	 */
	private GridLayout gridView;
	/**
	 * Shown in place of the grid when the report has no charts.
	 */
	private View upgradeOption;
	
	private ProjectObserver projectObserver;
	/**
	 * Holds the current InfoGraphData items and builds their views; its item ids are the keys of
	 * viewMap.
	 */
	private WorkReportAdapter adapter;
    /**
     * Row of flow type choices; a tap on it changes the stored flow type of the work, wired in
     * onResume.
     */
    private GridView flowTypesRow;
	/**
	 * The handler brings onChange to the main thread, where loaders must be restarted; any
	 * settings change re-runs the summary load.
	 */
	private ContentObserver reportSettingObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshReport();
		}
	};
	
	/**
	 * Registered in onActivityCreated and unregistered in onDestroyView; reruns the summary load
	 * whenever assignment data changes, since the assignment count is read from that data.
	 */
	private AssignmentContentObserver assignmentObserver;
	/**
	 * Updates the project information
	 * @param item
	 */
	private void updateView(final Project item) {
		if ( item != null ) {
			TextView projectTitleLine = (TextView) getView().findViewById(R.id.workViewProjectBread);
			if ( projectTitleLine != null ) {
				projectTitleLine.setText(item.getName());
			}
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view exists here because onCreateView runs before onActivityCreated.
		this.flowTypesRow = (GridView) getView().findViewById(R.id.work_report_type_options);
		this.flowTypeAdapter = new FlowTypeAdapter(getActivity(), R.layout.flow_type_option_item);
		flowTypeAdapter.addAll(FlowTypeOptions.flowTypes);
		flowTypesRow.setAdapter(flowTypeAdapter);
		assignmentObserver = new AssignmentContentObserver(new Handler());
		ContentResolver resolver = getActivity().getContentResolver();
		// Passing true also reports changes to URIs below the assignment content URI.
		resolver.registerContentObserver(AssignmentContentProvider.CONTENT_URI, true, assignmentObserver);
	}
	
	/**
	 * Writes the assignment and completed counts of a finished summary load into the two large
	 * stat fields.
	 */
	public void updateStats(WorkReportData data) {
		View view = getView();
		TextView textCountAssign = (TextView)view.findViewById(R.id.shortGraphAssignLargeText);
		textCountAssign.setText(String.valueOf(data.getAssignmentCount()));
		
		TextView textCompAssign = (TextView)view.findViewById(R.id.shortGraphCompLargeText);
		textCompAssign.setText(String.valueOf(data.getCompletedCount()));
	}
	
	/**
	 * Fills the header for the current work: selected flow type, title, and the due date split
	 * into date, year, time and AM/PM parts.
	 */
	public void updateView(Work item) {
		FragmentActivity activity = getActivity();
		setSelectedFlowType(item.getFlowType());
		View dateView = activity.findViewById(R.id.workViewDueGroup_ref);
		TextView dueDateView = (TextView)activity.findViewById(R.id.date);
		TextView dueDateYearView = (TextView)activity.findViewById(R.id.dueYear);
		TextView dueTimeView = (TextView)activity.findViewById(R.id.dueTime);
		TextView dueTimeAPView = (TextView)activity.findViewById(R.id.dueTimeAP);

		TextView titleView = (TextView) activity.findViewById(R.id.workViewTitle);
		String name = work.getName();
		titleView.setText(name);

		Date dueOn = work.getDueOn();
		if ( dueOn != null ) {
			dateView.setVisibility(View.VISIBLE);
			// aa gives the AM/PM marker and hh a 12-hour clock, so a due time of 14:05 shows as
			// 02:05 with PM.
			CharSequence ampm = DateFormat.format("aa", dueOn);
			CharSequence year = DateFormat.format("yyyy", dueOn);
			CharSequence time = DateFormat.format("hh:mm", dueOn);
			CharSequence date = DateFormat.format("MMM dd", dueOn);
			dueTimeAPView.setText(ampm);
			dueDateYearView.setText(year);
			dueDateView.setText(date);
			dueTimeView.setText(time);
		} else {
			// GONE rather than INVISIBLE, so the due group takes no space when there is no due
			// date.
			dateView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts the summary load; WorkReportLoader does not override onStartLoading, so nothing loads
	 * unless forceLoad is called.
	 */
	public void refreshReport() {
		LoaderManager manager = getLoaderManager();
		// The loader builds its path, file name and ids from work, so no load is started before a
		// work item has arrived.
		if ( work == null ) {
			return;
		}
		// initLoader would reuse an existing loader and its old data, so an existing one is
		// restarted to force a fresh load.
		Loader<Object> activeLoader = manager.getLoader(LOADER_ID_SUMMARY);
		if ( activeLoader == null ) {
			manager.initLoader(LOADER_ID_SUMMARY, null, new SummaryLoaderCallbacks())
				.forceLoad();
		} else {
			manager.restartLoader(LOADER_ID_SUMMARY, null, new SummaryLoaderCallbacks())
				.forceLoad();
			
		}
	}
	
	/**
	 * Builds the CSV export for the email button, started the same way as the summary load;
	 * CSVReportLoaderCallbacks sends the resulting file.
	 */
	public void loadCSVRequested() {
		LoaderManager manager = getLoaderManager();
		Loader<Object> activeLoader = manager.getLoader(LOADER_ID_CSV);
		if ( activeLoader == null ) {
			manager.initLoader(LOADER_ID_CSV, null, new CSVReportLoaderCallbacks())
				.forceLoad();
		} else {
			manager.restartLoader(LOADER_ID_CSV, null, new CSVReportLoaderCallbacks())
				.forceLoad();
			
		}
	}
	
	/**
	 * The adapter is refilled completely, while views already shown in the grid are reused through
	 * viewMap; views for items no longer present are removed.
	 */
	public void updateGrid(InfoGraphData[] items) {
		adapter.clear();
		adapter.addAll(items);
		// Example: with shown ids 1, 2 and 3 and new items 2 and 4, view 2 moves to kept, views 1
		// and 3 remain in viewMap and are removed from the grid, and item 4 gets a new view in
		// updateGridItems.
		HashMap<Long,View> kept = new HashMap<Long,View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final long keptId = adapter.getItemId(i);
			View shown = viewMap.remove(keptId);
			if ( shown != null ) {
				kept.put(keptId, shown);
			}
		}
		for (View dropped : viewMap.values()) {
			gridView.removeView(dropped);
		}
		// viewMap now holds only reusable views, so updateGridItems adds views just for new ids.
		viewMap = kept;
		updateGridItems();
	}
	
	/**
	 * Inflates the report layout and registers for report setting changes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_report_layout, null);
		this.gridView = (GridLayout)view.findViewById(R.id.work_report_grid);
		// A freshly inflated layout has an empty grid, so views remembered from an earlier layout
		// must be forgotten.
		viewMap.clear();
		this.upgradeOption = view.findViewById(R.id.work_report_upgrade_option);
		// A new adapter starts empty; it is refilled when the next summary load finishes.
		adapter = new WorkReportAdapter(getActivity(), R.id.work_report_grid);
		
		ContentResolver resolver = getActivity().getContentResolver();
		final Uri contentUri = ReportSettingContentProvider.CONTENT_URI;
		// Registered per view and unregistered in onDestroyView.
		resolver.registerContentObserver(contentUri, true, reportSettingObserver);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View parentView = getView();

		// Listeners are set on each resume; the upgrade listener comes from the hosting activity,
		// which must be a WorkActivity.
		View view = parentView.findViewById(R.id.work_report_upgrade_button);
		View.OnClickListener listener = ((WorkActivity)getActivity()).getBuyButton(view);
		view.setOnClickListener(listener);
		
		View emailButton = parentView.findViewById(R.id.work_report_email_button);
		View.OnClickListener emailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCSVRequested();
			}
		};
		emailButton.setOnClickListener(emailClickListener);
		
		View editButton = parentView.findViewById(R.id.work_report_edit);
		View.OnClickListener editClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkActivity activity = (WorkActivity)getActivity();
				activity.invokeWorkEditor();
			}
		};
		editButton.setOnClickListener(editClickListener);
		// Subclasses wire the assignments and completion buttons through these hooks.
		WorkAbstractActivity activity = (WorkAbstractActivity)getActivity();
		handleAssignmentsButtonClick(parentView, activity);

		handleCompletionButtonClick(parentView, activity);
		flowTypesRow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps made before a work item has loaded are ignored.
				if (work != null){
					String flowType = work.getFlowType();
					FlowTypeOptions.FlowType item = FlowTypeOptions.flowTypes.get(position);
					boolean same = item.workFlowType.equals(flowType);
					// Choosing the type that is already selected writes nothing.
					if ( same == false ) {
					// Update the status and the last update time along with the flow type
					String status = work.getStatus();
					// Only a synced item is marked for update; any other status is kept.
					if ("synced".equals(status)){
						work.setStatus("update");
					}
					work.setFlowType(item.workFlowType);
					work.setLastUpdate(new Date());
					ContentResolver resolver = getActivity().getContentResolver();
					
										// The stored row is matched on its server id and updated
										// in the background; the work's project is then touched
										// through ProjectCursorUtil.
										String where = BaseCursorUtil.getWhereEqualToString("work_serverId", work.getWorkId());
										WorkCursorUtil.getInstance().updateItemInBackground(resolver, work, where);
										ProjectCursorUtil.getInstance().touchObject(resolver, work.getProjectId());
										

				}
				
			}
			}
		});
		
	}
	/**
	 * Hook for subclasses; the base class leaves the assignments button without a listener.
	 */
	protected void handleAssignmentsButtonClick(View parentView, WorkAbstractActivity activity) {
	}
	/**
	 * Hook for subclasses; the base class leaves the completion button without a listener.
	 */
	protected void handleCompletionButtonClick(View parentView, WorkAbstractActivity activity) {
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		WorkAbstractActivity workActivity = (WorkAbstractActivity)activity;
		workObserver = new WorkObserver();
		workActivity.getWorkLoaderCallbacks().attach(workObserver);
		projectObserver = new ProjectObserver();
		workActivity.getProjectLoaderCallbacks().attach(projectObserver);
	}
	/**
	 * With no items the grid is hidden but keeps its space, and the upgrade option is shown; with
	 * charts it is hidden.
	 */
	protected void updateGridItems() {
		int count = adapter.getCount();
		if ( count == 0 ) {
			gridView.setVisibility(View.INVISIBLE);
			upgradeOption.setVisibility(View.VISIBLE);
		} else {
			gridView.setVisibility(View.VISIBLE);
			upgradeOption.setVisibility(View.GONE);
			// Each adapter position gets a view: a known one is passed to getView as convertView
			// and rebound, a new one is inserted at position i and recorded in viewMap.
			for(int i=0; i < count; i++) {
				final long itemId = adapter.getItemId(i);
				
				View convertView = viewMap.get(itemId);
				View newConvertView = adapter.getView(i, convertView, gridView);
				boolean containsKey = viewMap.containsKey(itemId);
				if (! containsKey ) {
					// Asks the grid to lay out again on the next layout pass after the insert.
					gridView.addView(newConvertView, i);
					gridView.forceLayout();
					viewMap.put(itemId, newConvertView);
				}
			}
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		WorkAbstractActivity workActivity = (WorkAbstractActivity)getActivity();
		workActivity.getWorkLoaderCallbacks().detach(workObserver);
		workActivity.getProjectLoaderCallbacks().detach(projectObserver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ContentResolver contentResolver = getActivity().getContentResolver();
		contentResolver.unregisterContentObserver(reportSettingObserver);
		contentResolver.unregisterContentObserver(assignmentObserver);
	}
	/**
	 * Loads the report summary and replaces the stats and the grid
	 *
	 */
	public class SummaryLoaderCallbacks implements
		LoaderManager.LoaderCallbacks<WorkReportData> {
	
		@Override
		public Loader<WorkReportData> onCreateLoader(int id, Bundle args) {
			// Reads work, which refreshReport checks before starting this loader.
			WorkReportLoader loader = new WorkReportLoader(getActivity());
			final String basePath = getBasePath();
			loader.setBasePath(basePath);
			final String filename = getFlowFileName();
			loader.setFilename(filename);
			loader.setWorkId(work.getWorkId());
			loader.setProjectId(work.getProjectId());
			return loader;
		}
	
		@Override
		public void onLoadFinished(Loader<WorkReportData> loader,
				WorkReportData data) {
			// Runs on the main thread when the load finishes; stats and the whole grid are
			// replaced each time.
			updateStats(data);
			updateGrid(data.getGraphData());
		}
	
		@Override
		public void onLoaderReset(Loader<WorkReportData> loader) {}
	}
	
	/**
	 * Loads the CSV file for the current work and offers it through a send chooser.
	 */
	public class CSVReportLoaderCallbacks implements
		LoaderManager.LoaderCallbacks<File> {
			
		@Override
		public Loader<File> onCreateLoader(int id, Bundle args) {
				// The loader receives the work object at creation; a restart creates a new one
				// with the current work.
				return new WorkCSVReportLoader(getActivity(), work);
		}
			
		@Override
		public void onLoadFinished(Loader<File> loader,
				File file) {
				// Attaches the file through a file URI and uses an email MIME type, so the chooser
				// lists apps that handle that type.
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				email.putExtra(Intent.EXTRA_SUBJECT, "Acme Data on '" + work.getName() + "'");
				email.putExtra(Intent.EXTRA_TEXT, "Acme gathered data for you. It has been attached to this email.\n\n Thanks,\n Acme\nwww.acme.example ");
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, "Send Data From:"));
		}
			
		@Override
		public void onLoaderReset(Loader<File> loader) {
		}
	}

	/**
	 * Stores each pushed work item, fills the header, then restarts the report load, which reads
	 * the stored item.
	 */
	private final class WorkObserver implements ActivityDataObserver<Work> {
		@Override
		public void updateItem(final Work item) {
			work = item;
			WorkReportFragment.this.updateView(item);
			refreshReport();
		}
	}
	
	/**
	 * Stores the pushed project and writes its name into the breadcrumb line.
	 */
	private final class ProjectObserver implements ActivityDataObserver<Project> {
		@Override
		public void updateItem(final Project item) {
			project = item;
			updateView(item);
		}
	}
	
	/**
	 * Example: project id p7 gives projs/p7/flows.
	 */
	public String getBasePath() {
		final String format = FLOW_PATH_FORMAT;
		final Object[] variables = { work.getProjectId() };
		String formattedName = MessageFormat.format(format , variables);
		return formattedName;
	}
	
	/**
	 * Example: work id w42 gives w42.flow.
	 */
	public String getFlowFileName() {
		final String format = FORMAT_FLOW_NAME;
		final Object[] variables = { work.getWorkId() };
		String formattedName = MessageFormat.format(format , variables);
		return formattedName;
	}
	
	/**
	 * The selection is set between clear and addAll, so the refilled row draws with the new type
	 * marked.
	 */
	protected void setSelectedFlowType(String flowType) {
		flowTypeAdapter.clear();
		flowTypeAdapter.setSelectedFlowType(flowType);
		flowTypeAdapter.addAll(FlowTypeOptions.flowTypes);
	}

	/**
	 * Reruns the summary load on any change under the assignment content URI.
	 */
	private final class AssignmentContentObserver extends ContentObserver {
		private AssignmentContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshReport();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SelmetorApplication app = (SelmetorApplication)getActivity().getApplication();
		app.sendScreenView(VIEW_NAME);
	}
}
