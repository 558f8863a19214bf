/*
 * Shows one work item's flow as a horizontal row of preview cards above a vertical list of its
 * assignments, with edit, delete and undo-delete controls. The project, work, instance and
 * assignment ids come from the launching intent. Each resume registers observers on the assignment
 * and work providers and calls refreshData, which starts a loader. FlowPreviewLoaderCallback hands
 * the loaded FlowData to FlowDataPresenter, which fills the grids, names, profile image and
 * deletion banner through FlowView. Clicking an assignment passes it to FlowInvocationManager, in
 * edit mode when the assignment's person is the current user, and that manager also receives the
 * results through onActivityResult.
 */
package com.selmetor.management.library.flow;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.ui.FlowUseMiniPreviewAdapter;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.assignments.AssignmentArrayAdapter;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.participant.ParticipantInviteActivity;
import com.selmetor.management.library.project.ProjectPermissions;
import com.selmetor.management.library.steps.StepListActivity;
import com.selmetor.management.library.work.InvokingAuthority;
import com.selmetor.management.library.work.WorkAbstractActivity;
import com.selmetor.management.library.work.WorkActivity;
import com.selmetor.management.library.work.WorkContentProvider;
import com.selmetor.management.library.work.WorkCursorUtil;
import com.selmetor.views.HorizontalObservableScrollView;
import com.selmetor.views.HorizontalScrollableViewMap;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.io.File;
import java.util.Date;

public class FlowActivity extends FragmentActivity
{

    /**
     * Sentinel meaning a card size has not been computed yet; getCardWidth and getCardHeight
     * replace it with a pixel value on first use.
     */
    private static final int NOT_SET = -1;
    /**
     * Fixed loader id, so each refreshData call finds and reuses the same loader slot.
     */
    private static final int LOADER_ID = 201508182;
    /**
     * Intent extra keys read by extractBundleInfo and written back into the result by finish.
     */
    public final static String KEY_PROJID = "KEY_PROJID";
    public final static String KEY_WORKID = "WORKID";
    public final static String KEY_INSTANCE_ID = "INSTANCE_ID";

    /* Flow Grid */
    private View flowGridFrame;
    private GridLayout flowGridView;
    private FlowReviewGridMapHorizontal flowGridMap;
    private FlowUseMiniPreviewAdapter flowAdapter;
    private HorizontalObservableScrollView flowDataScrollView;
    private TextView flowViewName;
    private TextView labelViewName;

    /* Assignments Grid */
    private VerticalObservableScrollView assignmentScrollView;
    private FlowAssignmentsGridMapHorizontal assignmentsGridMap;
    private GridLayout assignmentsGridView;
    private AssignmentArrayAdapter assignmentArrayAdapter;
    private ImageView profileImageView;
    private TextView flowAssignmentText;

    /**
     * Both observers are created fresh in onResume and unregistered in onPause, so they are only
     * live while the activity is resumed.
     */
    private ContentObserver observer;
    private ContentObserver workobserver;

    private String projectId;
    protected String flowId;
    private FlowDataPresenter presenter;
    private TextView selectedUserNameView;

    private String instanceId;

    /**
     * Cached card size in pixels, shared by every preview card that FlowReviewGridMapHorizontal
     * lays out.
     */
    private int cardWidth = NOT_SET;
    private int cardHeight = NOT_SET;

    private FlowInvocationManager flowInvocationManager;
    private String assignmentId;
    /**
     * The "plain" default is overwritten by the FLOW_TYPE extra in extractBundleInfo and becomes
     * null if that extra is absent; canEdit treats a null or empty type as not editable.
     */
    private String flowType = "plain";
    private View addAssignment;

    /**
     * Shows the selected participant's picture only when PhotoUtil finds the image in storage;
     * otherwise the image view is left unchanged.
     */
    public void updateImage(String path)
    {
        if (PhotoUtil.doesImageExistInStorage(path))
        {
            updateImage(profileImageView, path);
        }
    }


    /**
     * Takes three quarters of the application's screen width, passes it through applyDimension as
     * a dp value, and floors it at min_review_card_width. For example, a width of 800 gives 600,
     * which becomes 1200 px at a density of 2.0. The rounded result is cached, so later size
     * changes are ignored.
     */
    private int getCardWidth()
    {
        if (cardWidth != NOT_SET)
        {
            return cardWidth;
        }
        float width   = ((SelmetorApplication) SelmetorApplication.getContext()).getScreenWidth() * 3.0F / 4.0F;
        float minSize = this.getResources().getDimension(R.dimen.min_review_card_width);
        float card    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                width, getResources().getDisplayMetrics());
        cardWidth = Math.round(Math.max(card, minSize));
        return cardWidth;
    }

    /**
     * Takes the screen height minus 240, converts it as dp and floors it at
     * min_review_card_height. For example, 1280 gives 1040 before conversion. Like the width, it
     * is computed once and cached.
     */
    private int getCardHeight()
    {
        if (cardHeight != NOT_SET)
        {
            return cardHeight;
        }
        float height  = ((SelmetorApplication) SelmetorApplication.getContext()).getScreenHeight() - 240;
        float minSize = this.getResources().getDimension(R.dimen.min_review_card_height);
        float card    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                height, getResources().getDisplayMetrics());
        cardHeight = Math.round(Math.max(card, minSize));
        return cardHeight;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow);
        // The action bar is stripped and hidden, so the home menu item can only be reached if some
        // other path shows a bar.
        ActionBar actionbar = getActionBar();
        if (actionbar != null)
        {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setHomeButtonEnabled(false);
            actionbar.setIcon(null);
            actionbar.setCustomView(null);
            actionbar.hide();
        }
        flowGridFrame = findViewById(R.id.flowViewGridFrame);
        flowGridView = (GridLayout) findViewById(R.id.flowViewGrid);
        selectedUserNameView = (TextView) findViewById(R.id.participant_profile_name);
        flowViewName = (TextView) findViewById(R.id.flowViewName);
        labelViewName = (TextView) findViewById(R.id.flowViewLabel);
        flowAdapter = getFlowUseMiniPreviewAdapter();

        // flowgrid for existing flow views
        flowDataScrollView = (HorizontalObservableScrollView) findViewById(R.id.flowViewScroll);
        profileImageView = (ImageView) findViewById(R.id.participant_profile_image);
        flowAssignmentText = (TextView) findViewById(R.id.flowView_partpnt_title_text);
        flowGridMap = new FlowReviewGridMapHorizontal(flowDataScrollView, flowGridView);
        flowGridMap.setAdapter(flowAdapter);
        flowGridMap.setDataEndIndex((short) 10);
        // assignment scroll view/grid
        assignmentScrollView = (VerticalObservableScrollView) findViewById(R.id.flowViewVerticalScroll);
        assignmentsGridView = (GridLayout) findViewById(R.id.flowView_assignment_content_row);
        assignmentsGridMap = new FlowAssignmentsGridMapHorizontal(assignmentScrollView, assignmentsGridView);
        assignmentArrayAdapter = new AssignmentArrayAdapter(this, R.id.flowView_assignment_content_row);
        assignmentsGridMap.setAdapter(assignmentArrayAdapter);
        assignmentsGridMap.setDataEndIndex((short) 10);

        addAssignment = findViewById(R.id.workedit_fab_addassignment);
        addAssignment.setOnClickListener(getAddAssignmentListener());


        // The ids must be read before onResume, because canEdit and the loader created by
        // refreshData both use them.
        extractBundleInfo(savedInstanceState);
        presenter = new FlowDataPresenter(new FlowView());
        // Flows started by this manager report back through onActivityResult, which forwards every
        // result to it.
        flowInvocationManager = new FlowInvocationManager(this, 9999);

        // Opens the assignment named by the intent's assignment id, in edit mode when its person
        // is the current user and in preview mode otherwise. If the presenter has not loaded that
        // assignment, the click does nothing.
        profileImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Assignment    assignment          = presenter.getAssignment(assignmentId);
                if (assignment != null)
                {
                    flowInvocationManager.setItemClicked(true);
                    flowInvocationManager.setWork(presenter.getWork());
                    String currentUserId            = ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext());
                    String assignmentPersonId       = assignment.getPersonId();
                    boolean value = assignmentPersonId.equals(currentUserId);
                    flowInvocationManager.invokeFlow(assignment, value?InvokingAuthority.InvocationMode.EDIT_MODE
                            :InvokingAuthority.InvocationMode.PREVIEW_MODE);
                }
            }
        });

        // The undo button is looked up defensively because the layout may not contain it.
        Button undoView = (Button)findViewById(R.id.item_row_undo_icon);
        if (undoView != null)
        {
            View.OnClickListener undoListener = new UndoDeleteListener();
            undoView.setOnClickListener(undoListener);
        }

    }

    /**
     * Wraps the base adapter so that, when the presenter's work has flow type "kiosk", each item
     * id is prefixed with its position and a dash; for example, position 3 and id "abc" give
     * "3-abc". When there is no presenter, no work, or another flow type, the base id is used
     * unchanged.
     */
    @NonNull private FlowUseMiniPreviewAdapter getFlowUseMiniPreviewAdapter()
    {
        return new FlowUseMiniPreviewAdapter(this, R.id.flowViewGrid)
        {
            @Override
            public String getItemStringId(int position)
            {
                String itemStringId = super.getItemStringId(position);
                if (presenter != null)
                {
                    Work work = presenter.getWork();
                    if (work != null)
                    {
                        boolean isKiosk = work.getFlowType().equals("kiosk");
                        if (isKiosk)
                        {
                            itemStringId = (position + "-") + itemStringId;
                        }
                    }
                }
               return itemStringId;
            }
        };
    }

    @NonNull private View.OnClickListener getAddAssignmentListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchNewAssignment();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        flowInvocationManager.onResult(requestCode, resultCode, data);
    }

    /**
     * Runs on every resume: it registers new observers, shows or hides the edit and delete buttons
     * according to canEdit, and finally reloads the data through refreshData.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        observer = new AssignmentContentObserver(new Handler());
        workobserver = new WorkContentObserver(new Handler());

        ContentResolver resolver = getContentResolver();
        // Passing true also reports changes to URIs below each provider's content URI.
        resolver.registerContentObserver(AssignmentContentProvider.CONTENT_URI, true, observer);
        resolver.registerContentObserver(WorkContentProvider.CONTENT_URI, true, workobserver);

        View editView = findViewById(R.id.flow_edit_button);
        boolean isEditable = canEdit();
        if (isEditable)
        {
            editView.setVisibility(View.VISIBLE);
            editView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Work currentWork = presenter.getWork();
                    if (currentWork == null)
                    {
                        return;
                    }
                    // Opens the step list for the current work, passing its fields as extras. The
                    // due date is added only when it is set, and CLEAR_TOP is set on the intent.
                    Intent intent = new Intent(FlowActivity.this, StepListActivity.class);
                    intent.putExtra("_id", currentWork.getId());
                    intent.putExtra("work_name", currentWork.getName());
                    intent.putExtra("work_description", currentWork.getDescription());
                    intent.putExtra("work_createdon", currentWork.getCreatedOn().getTime());
                    intent.putExtra("work_flowtype", currentWork.getFlowType());
                    intent.putExtra("work_status", currentWork.getStatus());
                    Date dueOn = currentWork.getDueOn();
                    if (dueOn != null)
                    {
                        intent.putExtra("work_dueon", dueOn.getTime());
                    }
                    intent.putExtra("work_serverId", currentWork.getWorkId()); // going to the Step List activity
                    intent.putExtra("work_projectId", currentWork.getProjectId()); // going to the Step List activity
                    intent.putExtra("work_createdBy", currentWork.getCreatedById());  // going to the Step List activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        } else
        {
            editView.setVisibility(View.GONE);
        }

        // Delete is a status change rather than a row removal: a work with status "new" becomes
        // "just_delete" and any other status becomes "marked_for_deletion". The update is then
        // written in the background, matched on the work's server id.
        View delete = findViewById(R.id.flow_delete_button);
        if (isEditable)
        {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Work currentWork = presenter.getWork();
                    if (currentWork == null)
                    {
                        return;
                    }
                    String status = currentWork.getStatus();
                    boolean newItem = "new".equals(status);
                    String deleteStatus = newItem ? "just_delete" : "marked_for_deletion";
                    currentWork.setStatus(deleteStatus);
                    // The server id is escaped and quoted with sqlEscapeString before it goes into
                    // the where clause.
                    String where = "work_serverId=" + DatabaseUtils.sqlEscapeString(String.valueOf(currentWork.getWorkId()));
                    WorkCursorUtil.getInstance().updateItemInBackground(getContentResolver(), currentWork, where);
                }
            });
        } else
        {
            delete.setVisibility(View.GONE);
        }
        refreshData();

    }

    /**
     * Either deletion status shows the undo banner with the work_deleted text and dims the
     * assignment scroll view to 0.7 alpha. Any other status hides the banner and restores full
     * opacity, and a null work changes nothing.
     */
    public void handleWorkDeleteState(FragmentActivity activity, Work work)
    {
        if (work != null)
        {
            String status = work.getStatus();
            View appearView = activity.findViewById(R.id.work_row_deletion_undo_ref);
            View main = activity.findViewById(R.id.flowViewVerticalScroll);
            boolean mfd = "marked_for_deletion".equals(status) || "just_delete".equals(status);
            if (mfd)
            {
                TextView deletedTextView = (TextView)appearView.findViewById(R.id.item_row_deleted_text);
                deletedTextView.setText(R.string.work_deleted);
                appearView.setVisibility(View.VISIBLE);
                main.setAlpha(.7f);
            } else
            {
                appearView.setVisibility(View.GONE);
                main.setAlpha(1);
            }
        }
    }

    /**
     * Editing requires a non-empty flow type and project id, and then admin rights on that project
     * as reported by ProjectPermissions.
     */
    protected boolean canEdit()
    {
        boolean editable;
        if ((TextUtils.isEmpty(flowType) || TextUtils.isEmpty(projectId)))
        {
            editable = false;
        } else
        {
            editable = ProjectPermissions.hasAdminRights(projectId);
        }
        return editable;
    }

    /**
     * Unregisters the observers created in onResume, so provider changes made while paused do not
     * trigger reloads.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        ContentResolver contentResolver = getContentResolver();
        contentResolver.unregisterContentObserver(observer);
        contentResolver.unregisterContentObserver(workobserver);
    }

    /**
     * The first call creates the loader and later calls restart it, so every refresh builds a new
     * FlowPreviewLoader carrying the current ids. forceLoad starts the load at once instead of
     * waiting for a content change.
     */
    private void refreshData()
    {
        LoaderManager      manager = getSupportLoaderManager();
        Loader<Object>     loader  = manager.getLoader(LOADER_ID);
        FlowPreviewLoaderCallback    callback      = new FlowPreviewLoaderCallback();
        if (loader == null)
        {
            manager.initLoader(LOADER_ID, null, callback).forceLoad();
        } else
        {
            manager.restartLoader(LOADER_ID, null, callback).forceLoad();
        }
    }

    /**
     * Every exit path, back or home, returns result code 11 together with the ids and flow type,
     * so the caller can identify the flow that was shown.
     */
    @Override
    public void finish()
    {
        Intent i = new Intent();
        i.putExtra(KEY_INSTANCE_ID, instanceId);
        i.putExtra("KEY_ASSIGNMENT_ID", assignmentId);
        i.putExtra(KEY_PROJID, projectId);
        i.putExtra(KEY_WORKID, flowId);
        i.putExtra("FLOW_TYPE", flowType);
        setResult(11, i);
        super.finish();
    }

    /**
     * The intent's extras take priority, and the saved state is used only when getIntent returns
     * null. Any missing key leaves the matching field null.
     */
    protected void extractBundleInfo(Bundle savedInstanceState)
    {
        Intent   intent = getIntent();
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            projectId  = extras.getString(KEY_PROJID);
            flowId     = extras.getString(KEY_WORKID);
            instanceId = extras.getString(KEY_INSTANCE_ID);
            flowType =  extras.getString("FLOW_TYPE");
            assignmentId =  extras.getString("KEY_ASSIGNMENT_ID");
        } else
        {
            projectId = savedInstanceState.getString(KEY_PROJID);
            flowId = savedInstanceState.getString(KEY_WORKID);
            instanceId = savedInstanceState.getString(KEY_INSTANCE_ID);
            flowType =  savedInstanceState.getString("FLOW_TYPE");
            assignmentId =  savedInstanceState.getString("KEY_ASSIGNMENT_ID");
        }
    }

    /**
     * Replaces the preview cards: it clears the adapter, sets the new flow context, adds the nodes
     * and relays out the grid.
     */
    private void addGridData(FlowPreviewData flowPreviewData)
    {
        flowAdapter.clear();
        flowAdapter.setFlowContext(flowPreviewData.getFlowContext());
        flowAdapter.addAll(flowPreviewData.getNodes());
        flowGridMap.updateLayout();
    }

    /**
     * Unlike addGridData, it does not clear the adapter, so the new nodes are appended to the
     * existing cards.
     */
    private void updateGridData(FlowPreviewData flowPreviewData)
    {
        flowAdapter.setFlowContext(flowPreviewData.getFlowContext());
        flowAdapter.addAll(flowPreviewData.getNodes());
        flowGridMap.updateLayout();
    }

    /**
     * Replaces the whole assignment list; the grid relayout is done by the caller,
     * FlowView.updateAssignments.
     */
    private void updateAssignmentsGridData(Assignment[] assignments)
    {
        assignmentArrayAdapter.clear();
        assignmentArrayAdapter.addAll(assignments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flow_editor, menu);
        return true;
    }

    /**
     * Home closes the activity, and action_settings opens WorkActivity only after both the project
     * and the work have loaded. Otherwise action_settings is still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean returnValue = true;
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        } else if (id == R.id.action_settings)
        {
            // The work page (report, assignments, details) of the work shown here.
            Project project = presenter.getProject();
            if (project != null && presenter.getWork() != null)
            {
                Intent intent = new Intent(this, WorkActivity.class);
                intent.putExtra(WorkAbstractActivity.LOCAL_SEL_WORK_ID, presenter.getWork().getId());
                intent.putExtra(WorkAbstractActivity.LOCAL_SEL_PROJ_ID, project.getId());
                startActivity(intent);
            }
            returnValue = true;
        } else
        {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * The image work is posted to the view's queue. The path is resolved against the application's
     * directory, and the background is cleared before the scaled bitmap is applied.
     */
    private void updateImage(final ImageView profileImageView, final String path)
    {
        profileImageView.setVisibility(View.VISIBLE);
        profileImageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                File file = new File(SelmetorApplication.getDir(), path);
                profileImageView.setBackground(null);
                PhotoUtil.scaleBitmap(file, profileImageView, false, true);
            }
        });

    }

    /**
     * Each loader reads the activity's ids when it is created. A null result is ignored, so the
     * previous display stays.
     */
    public class FlowPreviewLoaderCallback implements LoaderManager.LoaderCallbacks<FlowData>
    {

        @Override
        public Loader<FlowData> onCreateLoader(int id, Bundle args)
        {
            FlowPreviewLoader flowPreviewLoader = new FlowPreviewLoader(FlowActivity.this.getApplicationContext());
            flowPreviewLoader.setFlowId(flowId);
            flowPreviewLoader.setFlowType(flowType);
            flowPreviewLoader.setInstanceId(instanceId);
            flowPreviewLoader.setAssignmentId(assignmentId);
            flowPreviewLoader.setProjectId(projectId);
            return flowPreviewLoader;
        }

        @Override
        public void onLoadFinished(Loader<FlowData> loader, FlowData data)
        {
            if (data != null)
            {
                presenter.setFlowData(data, instanceId, assignmentId);
            }
        }

        @Override
        public void onLoaderReset(Loader<FlowData> loader)
        {

        }
    }

    /**
     * The presenter's view interface; each call is forwarded to the matching field or method of
     * the enclosing activity.
     */
    public class FlowView implements IfcFlowView
    {

        @Override
        public void updateSelectedProfileImage(String uri)
        {
            FlowActivity.this.updateImage(uri);
        }

        @Override
        public void updateSelectedProfileName(String name)
        {
            FlowActivity.this.selectedUserNameView.setText(name);
        }

        @Override
        public void addFlowGridData(FlowPreviewData data)
        {
            FlowActivity.this.addGridData(data);
        }

        @Override
        public void updateFlowGridData(FlowPreviewData data)
        {
            FlowActivity.this.updateGridData(data);
        }

        @Override
        public void updateFlowName(String name)
        {
            FlowActivity.this.flowViewName.setText(name);
        }

        @Override
        public void updateLabel(String name)
        {
            FlowActivity.this.labelViewName.setText(name);
        }

        @Override
        public void updateAssignments(Assignment[] assignments)
        {
            FlowActivity.this.updateAssignmentsGridData(assignments);
            assignmentsGridMap.updateLayout();
        }

        @Override
        public void showPreviewGrid(boolean show)
        {
            FlowActivity.this.flowGridFrame.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        @Override
        public void updateAssignedTo(String label)
        {
            flowAssignmentText.setText(label);
        }

        @Override
        public void updateWorkDeleteState(Work work)
        {
            FlowActivity.this.handleWorkDeleteState(FlowActivity.this, work);
        }
    }

    /**
     * Lays out the preview cards. Its dataStartIndex is 1, whereas the assignments map uses 0.
     */
    private class FlowReviewGridMapHorizontal extends HorizontalScrollableViewMap<String>
    {

        public FlowReviewGridMapHorizontal(HorizontalObservableScrollView scrollView, GridLayout gridLayout)
        {
            super(scrollView, gridLayout);
            dataStartIndex = 1;
        }

        /**
         * Each card takes one grid cell with the cached card size and a margin_section_horizontal
         * margin on all four sides.
         */
        @Override
        public GridLayout.LayoutParams getLayoutParams(int position)
        {
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            layoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            layoutParams.width = getCardWidth();
            layoutParams.height = getCardHeight();
            int margin = (int)((SelmetorApplication) SelmetorApplication.getContext()).getResourceDimension(R.dimen.margin_section_horizontal);
            layoutParams.setMargins(margin,margin,margin,margin);
            return layoutParams;
        }

        /**
         * The listener ignores the card id and uses the activity's assignment id. It is null when
         * that assignment is not loaded at bind time, and it looks the assignment up again at
         * click time. A user who does not own the assignment gets review mode here, whereas the
         * other two click paths use preview mode.
         */
        @Override
        public View.OnClickListener getOnClickListener(View view, final String id)
        {
            final Assignment assignment = presenter.getAssignment(assignmentId);

            return assignment == null ? null : new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Assignment assignmentRef = presenter.getAssignment(assignmentId);
                    flowInvocationManager.setItemClicked(true);
                    flowInvocationManager.setWork(presenter.getWork());
                    String currentUserId             = ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext());
                    String assignmentPersonId        = assignmentRef.getPersonId();
                    boolean value  = assignmentPersonId.equals(currentUserId);
                    flowInvocationManager.invokeFlow(assignmentRef, value? InvokingAuthority.InvocationMode.EDIT_MODE
                            : InvokingAuthority.InvocationMode.REVIEW_MODE);
                }
            };
        }

    }

    /**
     * Lays out one row per assignment, keyed by the assignment id passed to getOnClickListener.
     */
    private class FlowAssignmentsGridMapHorizontal extends VerticalScrollableViewMap<String>
    {

        public FlowAssignmentsGridMapHorizontal(VerticalObservableScrollView scrollView, GridLayout gridLayout)
        {
            super(scrollView, gridLayout);
            dataStartIndex = 0;
        }

        /**
         * Rows whose assignment the presenter cannot resolve get no listener. Otherwise a click
         * opens that row's assignment, in edit mode for its own person and in preview mode for
         * anyone else.
         */
        @Override
        public View.OnClickListener getOnClickListener(View view, final String id)
        {
            final Assignment assignment = presenter.getAssignment(id);
            return assignment == null ? null : new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    flowInvocationManager.setItemClicked(true);
                    flowInvocationManager.setWork(presenter.getWork());
                    String currentUserId            = ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext());
                    String assignmentPersonId       = assignment.getPersonId();
                    boolean value = assignmentPersonId.equals(currentUserId);
                    flowInvocationManager.invokeFlow(assignment, value?InvokingAuthority.InvocationMode.EDIT_MODE
                            :InvokingAuthority.InvocationMode.PREVIEW_MODE);
                }
            };
        }

    }

    /**
     * Reverses the delete: "just_delete" goes back to "new", and any other status becomes
     * "update". The change is written in the background, matched on the server id.
     */
    public class UndoDeleteListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Work work = presenter.getWork();
            if (work != null)
            {
                String status = work.getStatus();
                final String newStatus = status.equals("just_delete") ? "new" : "update";
                work.setStatus(newStatus);
                String where = BaseCursorUtil.getWhereEqualToString("work_serverId", work.getWorkId());
                ContentResolver contentResolver = getContentResolver();
                WorkCursorUtil.getInstance().updateItemInBackground(contentResolver, work, where);
            }
        }
    }

    /**
     * Built with a main-thread handler, so onChange, and refreshData, run on the main thread.
     */
    private final class AssignmentContentObserver extends ContentObserver
    {
        private AssignmentContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            refreshData();
        }
    }

    /**
     * Reloads the flow whenever the work provider reports a change.
     */
    private final class WorkContentObserver extends ContentObserver
    {
        public WorkContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            refreshData();
        }

    }

    /**
     * Opens the invite screen with this work's id as the only selected id and an invite message
     * built from default_invite_str and the project name.
     */
    public void launchNewAssignment()
    {
        Intent actionIntent = new Intent(this, ParticipantInviteActivity.class);
        String projectTitle = presenter.getProjectName();
        final String msgTxt = getString(R.string.default_invite_str, projectTitle);
        actionIntent.putExtra("selectedIds", new String[] { presenter.getWorkId() });
        actionIntent.putExtra("msgTxt", msgTxt);
        actionIntent.putExtra("participant_projectId", projectId);
        actionIntent.putExtra("projectTitle", projectTitle);
        startActivity(actionIntent);
    }

}
