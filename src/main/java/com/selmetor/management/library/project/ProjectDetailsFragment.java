/*
 * Shows one project's details screen and keeps it in sync with data pushed by the host activity.
 * An observer is attached in onResume and detached in onPause. Each update that carries a project
 * stores the data, then fills the header, dates, cover image and counters, the visits trend graph,
 * and grids of flow, notebook and participant cards. Card views are cached by item id, so repeated
 * updates add only views for new ids. Taps switch the activity's pager, open a participant screen,
 * or start an assignment loader for a work item, and scroll callbacks pin a sticky title bar.
 */
package com.selmetor.management.library.project;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.Purchase;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.billing.PaymentManager;
import com.selmetor.management.billing.PurchaseCursorUtil;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.ImageFullscreen;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.flow.FlowInvocationManager;
import com.selmetor.management.library.participant.ParticipantActivity;
import com.selmetor.management.library.participant.ParticipantListAdapter;
import com.selmetor.management.library.work.AssignmentLoaderInvoker;
import com.selmetor.management.library.work.WorkListAdapter;
import com.selmetor.report.framework.android.holder.XYTrendGraphHolder;
import com.selmetor.views.InformationClickListener;
import com.selmetor.views.ScrollviewCallbacks;
import com.selmetor.views.VerticalObservableScrollView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public final class ProjectDetailsFragment extends Fragment implements ScrollviewCallbacks {

	/**
	 * Single loader slot for assignments, so every card tap reuses it through getLoader,
	 * initLoader or restartLoader in invokeFlow.
	 */
	private static final int ASSIGNMENT_LOADER_ID = 1322;
	/**
	 * Bundle key that carries the tapped work's id to the assignment loader.
	 */
	protected static final String SEL_WORK_ID = "sel_workId";
	/**
	 * Key under which projectId is saved so a recreated fragment restores it in onCreateView.
	 */
	private static final String LOCAL_PROJ_ID = "LOCAL_PROJ_ID";
	/**
	 * Created on the first invokeFlow and reused by later taps.
	 */
	AssignmentLoaderInvoker assignmentLoaderHandler;
	/**
	 * Stays -1 until onCreateView reads it from the activity or from saved state.
	 */
	private long projectId = -1;
	/**
	 * The same instance must be kept so onPause can detach exactly what onResume attached.
	 */
	private ActivityDataObserver<ProjectDetailsData> observer;
	/**
	 * Written by updateView, and also reassigned inside canEdit from detailsData.
	 */
	private Project project;
	private WorkListAdapter flowAdapter;
	private WorkListAdapter notesAdapter;
	private View projectDetailsMoreNotebook;
	private View projectDetailsMoreFlow;
	private ParticipantListAdapter participantsAdapter;
	private View projectDetailsMoreParticipants;
	/**
	 * Caches the trend graph view under PROJECT_VISITS_CHART, so it is inflated once and only
	 * moved or rebound later.
	 */
	private final HashMap<String, View> trendViewMap = new HashMap<String, View>();
	/**
	 * Preference flag that defaults to true and is set to false when the user dismisses the
	 * new-flow section.
	 */
	private static final String PREF_KEY_NOTIFICATION = "NeedsNewProjectNotification";
	private static final String PROJECT_VISITS_CHART="projectVisitsChart";

	/**
	 * Keyed by flow item id; a present key means the card is already in flowGrid, so later updates
	 * do not add it again.
	 */
	@SuppressLint("UseSparseArrays")
	private final HashMap<Long, View> flowsViewMap = new HashMap<Long, View>();
	/**
	 * Same caching rule as flowsViewMap, for notebook cards.
	 */
	@SuppressLint("UseSparseArrays")
	private final HashMap<Long, View> notesViewMap = new HashMap<Long, View>();
	/**
	 * Same caching rule as flowsViewMap, for participant cards.
	 */
	@SuppressLint("UseSparseArrays")
	private final HashMap<Long, View> partpViewMap = new HashMap<Long, View>();
	/**
	 * The grids are looked up in onResume, so the section updates rely on onResume having run
	 * first.
	 */
	private GridLayout flowGrid;
	private GridLayout notebookGrid;
	private GridLayout participantsGrid;
	private TextView updatedDateView;
	private View placeHolder;
	private View sticky;
	private VerticalObservableScrollView scrollView;
	/**
	 * Column divisor for the width calculation; doubled on tablets.
	 */
	private static final float COL_SCALE = 1.0f;
	private static final String VIEW_NAME = "Project View";
	/**
	 * Latest data from the observer; while null, canEdit returns false and the new-flow section
	 * treats the project as having no flows.
	 */
	private ProjectDetailsData detailsData;
	/**
	 * Zero means the phone card width is not yet computed; initDefaultValue fills it in pixels.
	 */
	private int defaultWidth = 0 ;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the id lets onCreateView skip asking the activity after recreation.
		outState.putLong(LOCAL_PROJ_ID, this.projectId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a ProjectActivity; the casts here and elsewhere throw
		// ClassCastException otherwise.
		View view = inflater.inflate(R.layout.projectdetails_layout, null);
		ProjectActivity activity = (ProjectActivity) getActivity();

		// On first creation the id comes from the activity; after recreation it comes from the
		// saved bundle.
		if (savedInstanceState == null) {
			projectId = activity.getLocalProjectId();
		} else {
			projectId = savedInstanceState.getLong(LOCAL_PROJ_ID);
		}
		// Flows and notes use separate adapters, both bound to the project id read just above.
		flowAdapter = new WorkListAdapter(activity);
		flowAdapter.setProjectId(projectId);
		notesAdapter = new WorkListAdapter(activity);
		notesAdapter.setProjectId(projectId);
		participantsAdapter = new ParticipantListAdapter(getActivity());

		projectDetailsMoreNotebook = view
				.findViewById(R.id.project_details_more_notebooks);
		projectDetailsMoreFlow = view
				.findViewById(R.id.project_details_more_flows);
		projectDetailsMoreParticipants = view
				.findViewById(R.id.project_details_more_participants);

		View projectDetailsNotesInfo = view
				.findViewById(R.id.project_details_notes_info);
		View projectDetailsFlowsInfo = view
				.findViewById(R.id.project_details_flow_info);
		View projectDetailsPartpntInfo = view
				.findViewById(R.id.project_details_partpnt_info);

		projectDetailsNotesInfo.setOnClickListener(new InformationClickListener(
				activity, R.string.lbl_notebook,
				R.drawable.ic_action_notebook, R.string.desc_notebook));
		projectDetailsFlowsInfo.setOnClickListener(new InformationClickListener(
				activity, R.string.lbl_flow, R.drawable.ic_action_flows,
				R.string.desc_flow));
		projectDetailsPartpntInfo
				.setOnClickListener(new InformationClickListener(activity,
						R.string.lbl_participants,
						R.drawable.social_group, R.string.desc_participant));

		// additional views
		projectDetailsMoreNotebook
				.setOnClickListener(((ProjectActivity) getActivity()).new MoreNotesListener());
		projectDetailsMoreFlow
				.setOnClickListener(((ProjectActivity) getActivity()).new MoreFlowsListener());

		// Page index 2 is the same page the participants quick-stat tile opens.
		projectDetailsMoreParticipants
				.setOnClickListener(getNavigationRequestListener(getActivity(),
						2));

		View projectDetailsNew = view
				.findViewById(R.id.projectDetailsNewFlow_ref);
		// The activity supplies the handler for the new-flow section itself; only its dismiss
		// button is wired in handleNewFlowSection.
		projectDetailsNew
				.setOnClickListener(activity.getEmptyProjectRefClickListener());

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateOptionsMenu only delegates to super, so this adds no items of its own.
		setHasOptionsMenu(true);
		((SelmetorApplication) getActivity().getApplication()).sendScreenView(VIEW_NAME);
	}

	@Override
	public void onResume() {
		super.onResume();
		// getView is non-null here because onResume follows onCreateView.
		View view = getView();
		// The buy button's listener comes from the activity, which receives the button view.
		View buyButton = view.findViewById(R.id.projectDetailsBuy);
		FragmentActivity activity = getActivity();
		OnClickListener onClickListener = ((ProjectActivity) activity)
				.getBuyButton(buyButton);
		buyButton.setOnClickListener(onClickListener);
		flowGrid = (GridLayout) view
				.findViewById(R.id.project_details_flow_content_row);
		notebookGrid = (GridLayout) view
				.findViewById(R.id.project_details_notes_content_row);
		participantsGrid = (GridLayout) view
				.findViewById(R.id.project_details_participant_content_row);

		placeHolder = view
				.findViewById(R.id.projectDetailsStickySpace);
		sticky = view.findViewById(R.id.project_title_bar_cont_sticky_ref);

		updatedDateView = (TextView)view.findViewById(R.id.project_last_updated);
		scrollView = (VerticalObservableScrollView)
				view.findViewById(R.id.projectDetailsScrollLand);
		// Scroll events go to onScrollChanged, which repositions the sticky bar.
		scrollView.setCallbacks(this);
		// scroll changed only included when already initialized,
		// when view is created this is needed.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener is registered on every resume and runs on each layout pass,
						// not only the first.
						onScrollChanged();
					}
				});
		// The host must implement ActivityDataSubject for ProjectDetailsData, or this cast fails.
		@SuppressWarnings("unchecked")
		ActivityDataSubject<ProjectDetailsData> projActivity =
				(ActivityDataSubject<ProjectDetailsData>) activity;

		// A fresh observer is created on each resume and replaces the field, which onPause then
		// detaches.
		observer = new ProjectObserver();
		projActivity.attach(observer);
	}

	/**
	 * Shows the new-flow section only when all three hold: the user has admin rights, the project
	 * has zero works, and the dismiss flag is still true. For example, an admin with two works
	 * sees it hidden.
	 */
	private void handleNewFlowSection(View view) {
		boolean canEdit = canEdit();
		// Missing data counts as having no flows.
		boolean noFlows = detailsData == null ||
				detailsData.getWorkCount() == 0;
		boolean notNotified = needsNotification();
		final View section = view.findViewById(R.id.projectDetailsNewFlow_ref);
		if(canEdit == true && noFlows == true &&
				notNotified == true){
			section.setVisibility(View.VISIBLE);
			View newButton =
					section.findViewById(R.id.projectDetailsNewActionDismiss);
			OnClickListener l = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Writing false to the activity's private preferences keeps the section hidden
					// on later updates, because needsNotification reads this flag. commit writes
					// synchronously.
					SharedPreferences preferences =
							getActivity().getPreferences(
									Context.MODE_PRIVATE);
					Editor edit = preferences.edit();
					edit.putBoolean(PREF_KEY_NOTIFICATION,false);
					edit.commit();
					section.setVisibility(View.GONE);
				}

			};
			newButton.setOnClickListener(l);

		} else {
			section.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the flag from the activity's own preferences file and returns true when the key was
	 * never written.
	 */
	private boolean needsNotification() {
		FragmentActivity activity = getActivity();
		SharedPreferences preferences =
				activity.getPreferences(Context.MODE_PRIVATE);
		boolean result = preferences.getBoolean(PREF_KEY_NOTIFICATION, true);
		return result;
	}


	/**
	 * Runs only for users with admin rights. It queries stored purchases whose developer payload
	 * equals the encoded current-user and project-id pair, on a background thread.
	 */
	private final void handlePurchase() {
		View payRow = getView().findViewById(
				R.id.projectDetailsBuyOptionRow);

		boolean canEdit = canEdit();
		if (canEdit == true) {

			// The query runs off the main thread; it reads the project field, which canEdit has
			// just set.
			AsyncTask<String, Integer, Void> task = new AsyncTask<String, Integer, Void>() {

				@Override
				protected Void doInBackground(String... params) {
					// query whether the user has purchased the project;
					// the result is not acted on yet.
					Context ctx = SelmetorApplication.getContext();
					String currentUserId = ApplicationSettings
							.getCurrentUserId(ctx);
					String payload = PaymentManager.getEncodedPayload(
							currentUserId, project.getProjectId());

					PurchaseCursorUtil instance = PurchaseCursorUtil
							.getInstance();
					// Builds an equality clause on the purchase_dev_payload column.
					String where = BaseCursorUtil.getWhereEqualToString(
							"purchase_dev_payload", payload);
					Purchase[] items = instance.getItems(
							ctx.getContentResolver(), where);

					if (items != null && items.length == 0) {
					}
					return null;
				}
			};

			// The string argument is not read by doInBackground.
			task.execute("");
		}
	}

	/**
	 * Wires the participants quick-stat tile to pager page 2; it is rewired on every observer
	 * update.
	 */
	protected void handleParticipantsButtonClick(View view, Activity projActivity) {
		View participantButtons = view
				.findViewById(R.id.projectDetailsQuickStatParticipants);
		participantButtons
				.setOnClickListener(getNavigationRequestListener(projActivity, 2));

	}

	/**
	 * The work quick-stat tile opens pager page 0.
	 */
	protected void handleWorkStatsButtonClick(View view, Activity projActivity) {
		View participantButtons = view
				.findViewById(R.id.projectDetailsQuickStatWork);
		participantButtons
				.setOnClickListener(getNavigationRequestListener(projActivity, 0));
	}

	/**
	 * The completions tile opens the same page 0 as the work tile.
	 */
	protected void handleCompletesStatsButtonClick(View view, Activity projActivity) {
		View participantButtons = view
				.findViewById(R.id.projectDetailsQuickStatCompletions);
		participantButtons
				.setOnClickListener(getNavigationRequestListener(projActivity, 0));
	}

	/**
	 * The pager is read from the activity when a click happens. setCurrentItem is posted to the
	 * clicked view's queue, so the smooth page change runs after the click handling returns.
	 */
	private android.view.View.OnClickListener getNavigationRequestListener(final Activity projActivity, final int pageIndex) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				final ViewPager mViewPager =
						((ProjectActivity) projActivity).mViewPager;
				Runnable r = new Runnable() {

					@Override
					public void run() {
						mViewPager.setCurrentItem(pageIndex, true);
					}
				};
				v.post(r);
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		@SuppressWarnings("unchecked")
		ActivityDataSubject<ProjectDetailsData> projectActivity =
				(ActivityDataSubject<ProjectDetailsData>) getActivity();
		// Detaching stops the activity from pushing updates while the fragment is paused and its
		// views may be stale.
		projectActivity.detach(observer);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Returns true only when data with a project is present and that project's id has admin
	 * rights. It also refreshes the project field as a side effect.
	 */
	protected boolean canEdit() {
		boolean canedit = false;

		if (detailsData != null) {
			project = detailsData.getProject();
			if (project != null) {
				canedit = ProjectPermissions.hasAdminRights(project.getProjectId());
			}
		}

		return canedit;
	}

	/**
	 * Header fields are filled only for a positive local id. Delete-state handling and the
	 * purchase check run even when the id is not positive.
	 */
	private void updateView(Project project) {
		this.project = project;
		FragmentActivity activity = getActivity();
		if (0l < project.getId()) {
			View view = getView();
			// Produces an "updated" text relative to the project's last update time.
			String interval = TimeInterval.getTimeInterval(
					getActivity(), R.string.updatedOn, project.getLastUpdate());
			updatedDateView.setText(interval);

			TextView vPT = (TextView) view
					.findViewById(R.id.project_title_bar);
			TextView vPA = (TextView) view
					.findViewById(R.id.textProjectAbstract);
			TextView vPC = (TextView) view
					.findViewById(R.id.textProjectCreatedOn);

			// These groups are looked up in the activity rather than in the fragment's view.
			View vDG = activity
					.findViewById(R.id.projectDetailsDescGroup);
			View vPStr = activity
					.findViewById(R.id.projectDetailsStartGroup);
			View vPEnd = activity
					.findViewById(R.id.projectDetailsEndGroup);


			final String description = project.getDescription();
			vPT.setText(project.getName());
			// A null or empty description hides the whole description group.
			if (TextUtils.isEmpty(description)) {
				vDG.setVisibility(View.GONE);
			} else {
				vDG.setVisibility(View.VISIBLE);
				vPA.setText(description);
			}
			// Uses the device's locale date format for the created-on line.
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);

			Date createdOn = project.getCreatedOn();
			// With no creation date the text view keeps whatever it showed before.
			if (null != createdOn) {
				String createdByOn = getString(R.string.project_createdOnBy,
						project.getOwnerId(),
						dateFormat.format(createdOn));
				vPC.setText(createdByOn);
			}
			Date startDate = project.getStartDate();
			setupDateText(vPStr, startDate,
					R.id.startDateDisplayTopText,
					R.id.startDateDisplayBottomText);
			Date endDate = project.getEndDate();
			setupDateText(vPEnd, endDate,
					R.id.endDateDisplayTopText,
					R.id.endDateDisplayBottomText);

			// The cover area appears only when the image file exists in storage.
			View imageWindow = view.findViewById(R.id.imageProjectWindow);
			final String filePath = project.getCoverImageFilePath();
			boolean doesImageExistInStorage = PhotoUtil
					.doesImageExistInStorage(filePath);
			if (doesImageExistInStorage == true) {
				imageWindow.setVisibility(View.VISIBLE);
				CardListAdapter.updateImage((ImageView) imageWindow.findViewById(R.id.imageProjectCover), filePath);

				imageWindow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SelmetorApplication.sendEvent("Project",
								"ProjectImageClick", "Clicked Project Image");
						// launchImageActivity checks again that the file exists, at click time.
						launchImageActivity(filePath);

					}
				});
			} else {
				imageWindow.setVisibility(View.GONE);
			}

		}
		// if project is marked for deletion then show the undo bar and dim the pager.
		handleProjectDeleteState(activity);

		handlePurchase();
	}

	/**
	 * Ignores null details. Otherwise it writes each counter as plain text; the participant count
	 * goes to two views.
	 */
	public void updateDetails(ProjectDetailsData details) {
		FragmentActivity activity = getActivity();
		if (null != details) {
			View view = getView();
			TextView vPt = (TextView) view
					.findViewById(R.id.shortGraphPartpLargeText);
			vPt.setText(String.valueOf(details.getParticipantCount()));

			TextView vW = (TextView) view
					.findViewById(R.id.shortGraphWorkLargeText);
			int workCount = details.getWorkCount();
			vW.setText(String.valueOf(workCount));

			TextView vA = (TextView) view
					.findViewById(R.id.shortGraphCompLargeText);
			vA.setText(String.valueOf(details.getAssignmentCount()));

			TextView vNotesNum = (TextView) view
					.findViewById(R.id.project_details_notes_title_stat);
			int notesCount = details.getNotebookCount();
			vNotesNum.setText(String.valueOf(notesCount));

			TextView vFlowNum = (TextView) view
					.findViewById(R.id.project_details_flow_title_stat);
			int flowCount = details.getFlowCount();
			vFlowNum.setText(String.valueOf(flowCount));

			TextView vPartpntNum = (TextView) view
					.findViewById(R.id.project_details_partpnt_title_stat);
			int pCount = details.getParticipantCount();
			vPartpntNum.setText(String.valueOf(pCount));

			// Both calls depend on canEdit, so detailsData must already be set, as the observer
			// does before calling this.
			updateTrendData(details, activity);
			handleNewFlowSection(getView());

		}
	}

	/**
	 * The container is shown only to users with admin rights. The graph view is inflated once and
	 * cached. If the container found now differs from its current parent, it is moved into the new
	 * one, and its data is rebound on every call.
	 */
	protected void updateTrendData(ProjectDetailsData details,
			FragmentActivity activity) {
		LinearLayout parent = (LinearLayout)activity.findViewById(R.id.projectDetailsDynamincContent);
			boolean canedit = canEdit();
			parent.setVisibility(canedit ? View.VISIBLE : View.GONE);
			if(canedit == true){
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View graphView = trendViewMap.get(PROJECT_VISITS_CHART);
				XYTrendGraphHolder holder = null;
				// add new view
				if (graphView == null) {
					holder = new XYTrendGraphHolder();
					graphView = holder.getView(inflater, parent);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					parent.addView(graphView, params);
					trendViewMap.put(PROJECT_VISITS_CHART, graphView);
				} else {

					// The holder is recovered from the cached view's tag.
					holder = (XYTrendGraphHolder) graphView.getTag();
					LinearLayout parentOld = (LinearLayout) graphView.getParent();
					// change to new view
					if (parentOld != parent) {
						parentOld.removeView(graphView);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						parent.addView(graphView, params);
					}
				}

				// Rebinds the visits series even when the view was reused.
				holder.setViewData(details.getVisits(), graphView, inflater);
			}
	}

	/**
	 * Adds the data's participants to the adapter and builds a card for each position, reusing
	 * cached views by id. Only ids not yet in partpViewMap are inserted into the grid and given a
	 * click listener.
	 */
	public void updateParticipantsSection(ProjectDetailsData data) {
		// update participants
		participantsAdapter.addAll(data.getParticipants());
		int count = participantsAdapter.getCount();
		if(count != 0){
			for (int i = 0; i < count; i++) {
				final int position = i;
				final long itemId = participantsAdapter.getItemId(position);
				// reuse view
				View convertView = partpViewMap.get(itemId);
				final View newConvertView = participantsAdapter
						.getView(position, convertView, participantsGrid);
				boolean containsKey = partpViewMap.containsKey(itemId);
				if (containsKey == false) {
					// Index 1 keeps the grid's first child in front; each new card lands before
					// earlier ones, so ids A then B give [first, B, A].
					participantsGrid.addView(newConvertView, 1);
					participantsGrid.forceLayout();
					partpViewMap.put(itemId, newConvertView);
					OnClickListener l = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The position is captured when the card is added, and the adapter
							// item at that position is read at tap time.
							invokeParticipantActivity(position,participantsAdapter);
						}
					};
					newConvertView.setOnClickListener(l);

				}
			}
		}
	}

	/**
	 * Opens the participant screen with the participant id and, under the "projectName" extra, the
	 * item's project id, then records an analytics event.
	 */
	protected void invokeParticipantActivity(int position, ParticipantListAdapter adapter) {
		FragmentActivity activity = getActivity();
		Participant item = (Participant) adapter
				.getItem(position);
		Intent intent = new Intent(activity, ParticipantActivity.class);
		intent.putExtra("participantId",
				item.getParticipantId());
		intent.putExtra(
				"projectName",
				item.getProjectId());
		activity.startActivity(intent);

		SelmetorApplication.sendEvent(activity, "Participant",
				"ParticipantItemClicked", "Clicked Participant");

	}

	/**
	 * Sizes and inserts flow cards. On a tablet without R.id.flowlist, a grid 1000 px wide with 3
	 * columns gives (1000 - 32) / 3 = 322 px. With the list present, the smaller view side, for
	 * example 800, gives (800 - 32) / 2 = 384 px. Phones use defaultWidth. Every width is raised
	 * to at least 280 px.
	 */
	public void updateFlowsSection(ProjectDetailsData data) {
		final int margin = 16;
		updateMoreFlowsButton(data);
		// update work data
		flowAdapter.addAll(data.getFlows());
		final boolean canManage = canEdit();
		flowAdapter.setCanManage(canManage);
		int count = flowAdapter.getCount();
		if(count != 0)
		{
			View view = getView();
			View scrollView = view.findViewById(R.id.flowlist);
			boolean noScrollVew = scrollView == null ? true : false;
			boolean tablet = ((ProjectActivity) getActivity()).tablet;
			// Without the list view, the grid's own width and column count drive the division;
			// otherwise the smaller of the view's two sides does.
			int widthEvaluation = (noScrollVew) ? (flowGrid.getWidth())
					: Math.min(view.getWidth(), view.getHeight());
			float colScaleUsed = (tablet) ? (COL_SCALE * 2) : COL_SCALE;
			float columnEvaluation = (noScrollVew) ? (flowGrid.getColumnCount())
					: (colScaleUsed);
			// without a scroll view the grid's own width and column count are used.
			if (0 == defaultWidth) { // plan default if first time
				initDefaultValue();
			}
			final int width = tablet ? (int) ((widthEvaluation - 2 * margin) / columnEvaluation)
					: defaultWidth;

			for (int i = 0; i < count; i++) {
				final long itemId = flowAdapter.getItemId(i);
				// reuse view
				View convertView = flowsViewMap.get(itemId);

				final View newConvertView = flowAdapter.getView(i, convertView,
						flowGrid);

				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				int rowSpanForView = flowAdapter.getRowSpanForView(newConvertView);
				// Every card starts at row 0 and spans the number of rows the adapter reports for
				// that view.
				params.rowSpec = GridLayout.spec(0,
						rowSpanForView);
				params.width = Math.max(280,width);
				params.setMargins(0, 0, margin, margin);

				boolean containsKey = flowsViewMap.containsKey(itemId);
				if (containsKey == false) {
					// Inserting at i + 1, clamped to the child count, keeps child 0 first and
					// follows adapter order. For example, i = 5 with 3 children appends at index
					// 3.
					int min = Math.min(i + 1, flowGrid.getChildCount());
					flowGrid.addView(newConvertView, min, params);
					flowGrid.forceLayout();
					flowsViewMap.put(itemId, newConvertView);

					OnClickListener l = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Flow cards resolve their Work by id through flowAdapter.
							invokeFlow(itemId, flowAdapter);
						}
					};
					newConvertView.setOnClickListener(l);

				}
			}
		}
	}
	/**
	 * Converts 260 dp to pixels with the display density, so a density of 1.5 gives 390 px.
	 */
	public void initDefaultValue()
	{
		float px = 260f;
		defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
	}
	/**
	 * Shows the "more" button only when the flow count exceeds the activity's limit. With a limit
	 * of 4, 5 flows show it and 4 hide it.
	 */
	public void updateMoreFlowsButton(ProjectDetailsData data) {
		int flowCount = data.getFlowCount();
		ProjectActivity activity = (ProjectActivity) getActivity();
		boolean isTooMuch = (flowCount > activity
				.flowsLimit);
		projectDetailsMoreFlow
				.setVisibility((isTooMuch == true) ? View.VISIBLE
						: View.GONE);
	}

	/**
	 * Same rule as updateMoreFlowsButton, using the notebook count and the activity's notes limit.
	 */
	public void updateMoreNotesButton(ProjectDetailsData data) {
		int noteCount = data.getNotebookCount();
		ProjectActivity activity = (ProjectActivity) getActivity();
		boolean isTooMuch = (noteCount > activity
				.notesLimit);
		projectDetailsMoreNotebook
				.setVisibility((isTooMuch == true) ? View.VISIBLE
						: View.GONE);
	}

	/**
	 * Mirrors updateFlowsSection, with R.id.noteslist for the list check, notebookGrid for sizes
	 * and a minimum card width of 184 px.
	 */
	public void updateNotesSection(ProjectDetailsData data) {
		updateMoreNotesButton(data);
		final int margin = 16;
		// update work data
		notesAdapter.addAll(data.getNotes());
		final boolean canManage = canEdit();
		notesAdapter.setCanManage(canManage);
		int count = notesAdapter.getCount();
		if(count != 0){
			View view = getView();
			View scrollView = view.findViewById(R.id.noteslist);
			boolean noScrollVew = scrollView == null ? true : false;
			boolean tablet = ((ProjectActivity) getActivity()).tablet;
			int widthEvaluation = (noScrollVew) ? (notebookGrid
					.getWidth()) : Math.min(view.getWidth(),
							view.getHeight());
			float colScaleUsed = (tablet) ? (COL_SCALE * 2) : COL_SCALE;
			float columnEvaluation = (noScrollVew) ? (notebookGrid
					.getColumnCount()) : (colScaleUsed);
			// without a scroll view the grid's own width and column count are used.

			if (0 == defaultWidth) { // plan default if first time
				initDefaultValue();
			}

			int width = tablet ? (int) ((widthEvaluation - 2 * margin) / columnEvaluation)
					: defaultWidth;
			for (int i = 0; i < count; i++) {
				final long itemId = notesAdapter.getItemId(i);
				// reuse view

				View convertView = notesViewMap.get(itemId);

				final View newConvertView = notesAdapter.getView(i, convertView,
						notebookGrid);

				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				int rowSpanForView = notesAdapter.getRowSpanForView(newConvertView);
				params.rowSpec = GridLayout.spec(0,
						rowSpanForView);
				params.width = Math.max(184, width);
				params.setMargins(0, 0, margin, margin);

				boolean containsKey = notesViewMap.containsKey(itemId);
				if (containsKey == false) {
					int min = Math.min(i + 1, notebookGrid.getChildCount());
					notebookGrid.addView(newConvertView, min, params);
					notebookGrid.forceLayout();
					notesViewMap.put(itemId, newConvertView);

					OnClickListener l = new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Notebook cards open through the same invokeFlow path, resolving the
							// Work through notesAdapter.
							invokeFlow(itemId, notesAdapter);
						}
					};
					newConvertView.setOnClickListener(l);
				}
			}
		}
	}

	/**
	 * Does nothing when the id maps to no Work. Otherwise it stores the work and the click flag in
	 * the activity's flow manager, then loads assignments with the work id in the bundle.
	 */
	protected void invokeFlow(long itemId, WorkListAdapter adapter) {
		Work workToInvoke = adapter.getWork(itemId);
		if (null != workToInvoke) {
			FlowInvocationManager manager = ((ProjectActivity) getActivity())
					.getFlowInvocationManager();
			manager.setItemClicked(true);
			manager.setWork(workToInvoke);
			if (assignmentLoaderHandler == null) {
				assignmentLoaderHandler = new AssignmentLoaderInvoker(
						manager);
			}

			LoaderManager loaderManager = getLoaderManager();
			Bundle bundle = new Bundle();
			bundle.putString(SEL_WORK_ID, workToInvoke.getWorkId());
			String flowType = workToInvoke.getFlowType();
			// getFlowType must be non-null here. For "notes" works, the creator id is also passed
			// under sel_person_id.
			if (flowType.equals("notes")) {
				bundle.putString("sel_person_id",
						workToInvoke.getCreatedById());
			}

			Loader<?> loader = loaderManager.getLoader(ASSIGNMENT_LOADER_ID);
			// The first tap creates the loader. Later taps restart it so the new bundle replaces
			// the previous arguments, and forceLoad starts loading at once.
			if (loader == null) {
				loaderManager.initLoader(ASSIGNMENT_LOADER_ID, bundle,
						assignmentLoaderHandler).forceLoad();
			} else {
				loaderManager.restartLoader(ASSIGNMENT_LOADER_ID,
						bundle, assignmentLoaderHandler).forceLoad();
			}

		}
	}

	/**
	 * A null date hides the whole group. Otherwise the top text shows the abbreviated month and
	 * two-digit day, and the bottom text shows the four-digit year.
	 */
	public void setupDateText(View view, Date dateToShow, int topText,
			int bottomText) {
		TextView viewT;
		if (null != dateToShow) {
			view.setVisibility(View.VISIBLE);
			viewT = (TextView) view.findViewById(topText);
			TextView viewB = (TextView) view.findViewById(bottomText);
			CharSequence year = android.text.format.DateFormat.format("yyyy", dateToShow);
			CharSequence dateChar = android.text.format.DateFormat.format("MMM dd",
					dateToShow);
			viewB.setText(year);
			viewT.setText(dateChar);
		} else {
			view.setVisibility(View.GONE);
		}
	}


	protected void launchImageActivity(String photoPath) {
		boolean doesImageExistInStorage = PhotoUtil
				.doesImageExistInStorage(photoPath);
		if (doesImageExistInStorage == true) {
			// Name and description come from the project field, and the title is the name prefixed
			// with "Project // ".
			Intent intent = ImageFullscreen.getIntentToLaunch(
					getActivity(), photoPath, project.getName(),
					project.getDescription(), "Project // " + project.getName());
			View findViewById = getActivity().findViewById(R.id.imageProjectCover);
			// The zoom animation starts from the cover image view found in the activity.
			Bundle zoomAnimationBundleFrom = ImageFullscreen
					.getZoomAnimationBundleFrom(findViewById);

			startActivity(intent, zoomAnimationBundleFrom);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void startActivity(Intent intent, Bundle bundle) {
		// Activity options bundles are accepted only from API 16 onward; older devices start the
		// activity without the animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getActivity().startActivity(intent, bundle);
		} else {
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Does nothing without a project. Any of three status strings counts as deleted: the undo bar
	 * then shows with the deleted text and the top pager is dimmed to 70% opacity. Any other
	 * status hides the bar and restores full opacity.
	 */
	public void handleProjectDeleteState(FragmentActivity activity) {
		if (project != null) {
			String statusDeletion = project.getStatus();
			View undoView = activity.findViewById(R.id.item_deletion_undo_ref);
			View topPagerView = activity.findViewById(R.id.projectTopPager);

			boolean tobeDeleted = ("delete".equals(statusDeletion) ||
					"marked_for_deletion".equals(statusDeletion) ||
					"just_delete".equals(statusDeletion));
			if (tobeDeleted) {
				TextView viewById =
						(TextView) undoView.findViewById(R.id.item_row_deleted_text);
				viewById.setText(R.string.project_deleted);
				undoView.setVisibility(View.VISIBLE);
				topPagerView.setAlpha(0.7f);
			} else {
				undoView.setVisibility(View.GONE);
				topPagerView.setAlpha(1.0f);
			}
		}
	}

	public long getProjectId() {
		return projectId;
	}

	/**
	 * Changing the id here does not reach the adapters, which received it in onCreateView.
	 */
	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	/**
	 * Skips items without a project. detailsData is set first because canEdit and the section
	 * updates read it, and the activity's add drawer is set up last.
	 */
	private final class ProjectObserver implements
			ActivityDataObserver<ProjectDetailsData> {
		@Override
		public void updateItem(ProjectDetailsData item) {
			if (item.getProject() != null) {
				detailsData = item;
				View view = getView();
				updateView(item.getProject());
				Activity projActivity = getActivity();
				handleParticipantsButtonClick(view, projActivity);
				handleWorkStatsButtonClick(view, projActivity);
				handleCompletesStatsButtonClick(view, projActivity);
				updateFlowsSection(detailsData);
				updateNotesSection(detailsData);
				updateParticipantsSection(detailsData);
				updateDetails(detailsData);
				((ProjectActivity) getActivity()).setupAddDrawer();
			}
		}
	}

	@Override
	public void onScrollChanged() {
		// The sticky bar follows the placeholder until it reaches the top, then stays pinned at 0.
		// With top 300 and scroll 120 it sits at 180; with scroll 400 the value is -100, so it
		// pins at 0 and the updated date hides.
		int translationY =  placeHolder.getTop() - scrollView.getScrollY();
		sticky.setTranslationY(Math.max(0, translationY));
		if (translationY < 0){
			updatedDateView.setVisibility(View.GONE);
		}
		else  if(translationY >=0) {
			updatedDateView.setVisibility(View.VISIBLE);
		}
	}
}
