package com.selmetor.management.library.steps;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MenuItem;
import android.view.WindowManager;

import com.selmetor.engine.framework.android.editors.StepEditFragment;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.AboutDialogFragment;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * An activity representing a list of Steps. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link StepDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link StepListFragment} and the item details (if present) is a
 * {@link StepEditFragment}.
 */
public class StepListActivity extends StepActivity {

    /**
     * Status a work row gets when first inserted; an existing row keeps it on later edits instead
     * of being switched to DIRTY.
     */
    private final static String NEW = "new";
    private final static String DIRTY = "update";

    /**
     * True only when the layout has the detail container, which the large-screen layouts provide.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_list);

        if (findViewById(R.id.step_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

        }

        // get access to steplist fragment and then pass work to it.
        StepListFragment stepListFragment = ((StepListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.step_list));
        // Assumes the layout always holds the list fragment; a missing one would throw here before
        // the graph starts loading.
        stepListFragment.setWork(work);

        startLoadingGraph();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackButton();
                break;
            default:
                if (R.id.menu_settings == item.getItemId()) {
                    FragmentManager fm = getSupportFragmentManager();
                    AboutDialogFragment about = new AboutDialogFragment();
                    about.show(fm, "aboutSelmetor");
                } else {
                    result = super.onOptionsItemSelected(item);
                }
        }

        return result;
    }

    /**
     * Saves the work row on a background task, waiting for it, and then the graph on the calling
     * thread.
     */
    public void commitData() {
        commitWorkData();
        saveGraph(); // save transition if any has been moved if not then
        // nothing happens here.
    }

    /**
     * Runs commitWorkDataSyncly on an AsyncTask and waits for it, so callers return after the row
     * is written and any reassignment of work is visible.
     */
    private void commitWorkData() {
        // persist work data off the UI thread.
        AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>() {

            @Override
            protected Void doInBackground(Integer... params) {
                StepListActivity.this.commitWorkDataSyncly();
                return null;
            }

        };

        // The argument is ignored by doInBackground and only starts the task.
        try {
            task.execute(0).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void onItemSelected(String projectId, String workId, Step selectedStep) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            String selStepId = selectedStep.getId();
            arguments.putString("itemId", selStepId);
            arguments.putString("projectId", projectId);
            arguments.putString("workId", workId);

            // The editor fragment is picked by the step's concrete class name, so each step type
            // needs a matching entry for getFragment.
            StepEditFragment sef = getFragment(selectedStep.getClass().getCanonicalName());
            sef.setArguments(arguments);

            FragmentManager sfm = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = sfm.beginTransaction().replace(R.id.step_detail_container, sef);

            fragmentTransaction.commit();
            // On a slideable layout this closes the list pane after a delay so the new detail
            // becomes visible.
            this.slidePane(); // show detail if screen is small.
        } else {
            String selStepId = selectedStep.getId();
            // before viewing new step save the current data if it is valid.
            if (this.getDataFromViews()) {
                commitData();
            }

            Intent detailIntent = new Intent(this, StepDetailActivity.class);
            detailIntent.putExtra("itemId", selStepId);
            detailIntent.putExtra("projectId", projectId);
            detailIntent.putExtra("workId", workId);
            // Work fields are passed as separate extras so the detail screen can rebuild the work
            // without reading the database.
            detailIntent.putExtra("selStepType", selectedStep.getClass().getCanonicalName());
            detailIntent.putExtra("_id", work.getId());

            detailIntent.putExtra("work_name", work.getName());
            detailIntent.putExtra("work_description", work.getDescription());
            Date createdOn = work.getCreatedOn();
            // Assumes createdOn is set; unlike dueOn there is no null check, so a work with no
            // creation date throws here.
            detailIntent.putExtra("work_createdon", createdOn.getTime());
            detailIntent.putExtra("work_flowtype", work.getFlowType());
            detailIntent.putExtra("work_status", work.getStatus());
            Date dueOn = work.getDueOn();
            // Due date is optional, so the extra is left out when absent rather than sent as a
            // sentinel.
            if (dueOn != null) {
                detailIntent.putExtra("work_dueon", dueOn.getTime());
            }
            detailIntent.putExtra("work_serverId", work.getWorkId());
            detailIntent.putExtra("work_projectId", work.getProjectId());
            detailIntent.putExtra("work_createdBy", work.getCreatedById());

            startActivity(detailIntent);
        }
    }

    protected void slidePane() {
        // show the detail pane after a short delay
        Handler handler = new Handler();
        // The 300 ms delay lets the fragment replace committed above take effect before the pane
        // slides.
        handler.postDelayed(new Runnable() {
            public void run() {
                showDetail();
            }
        }, 300);
    }

    @Override
    protected boolean getDataFromViews() {
        boolean success = false;
        StepListFragment slf = (StepListFragment) this.getSupportFragmentManager().findFragmentById(R.id.step_list);
        success = slf.getWorkData(this.work);
        return success;
    }

    // shows error state of current edit
    public void showError() {
        SlidingPaneLayout spl = (SlidingPaneLayout) this.findViewById(R.id.step_list_SlidingPane);
        if (spl != null) {
            spl.openPane();
        }
    }

    public void showDetail() {
        SlidingPaneLayout spl = (SlidingPaneLayout) this.findViewById(R.id.step_list_SlidingPane);
        if (spl != null) {
            spl.closePane();
            hideKeyboard();
        }
    }

    @Override
    public void onBackPressed() {
        SlidingPaneLayout spl = (SlidingPaneLayout) this
                .findViewById(R.id.step_list_SlidingPane);
        // Leaves the screen when single-pane, when both panes are visible, or when the list pane
        // is already open; otherwise back only slides the list pane open. In two-pane mode spl is
        // dereferenced before the later null check.
        if (!mTwoPane || !spl.isSlideable() || spl.isOpen()) {
            // save data and finish activity if data is valid.
            boolean dataReturnValid = this.getDataFromViews();
            // Back is swallowed when the data is invalid, so the user stays on the screen with no
            // error shown.
            if (dataReturnValid) {
                markDone();
                commitData();
                super.onBackPressed();
            }
        } else {
            // moving back from detail to current steplist
            if (spl != null) {
                spl.openPane();
                hideKeyboard();
            }
        }
    }

    @Override
    public void updateView(Graph grf) {

        FragmentManager sfm = this.getSupportFragmentManager();
        StepListFragment slf = (StepListFragment) sfm.findFragmentById(R.id.step_list);
        if (slf != null) {
            slf.updateGraph(grf);
        }

        // The detail container holds a StepEditFragment only after a step was selected in two-pane
        // mode; otherwise this is null.
        StepEditFragment sef = (StepEditFragment) sfm.findFragmentById(R.id.step_detail_container);

        if (sef != null) {
            sef.updateViewContent();
        }

    }

    @Override
    protected void loadedGraph(Graph grf) {
        updateView(grf);
    }

    @Override
    protected void removedStep(Step step) {
        FragmentManager sfm = getSupportFragmentManager();
        StepListFragment slf = (StepListFragment) sfm.findFragmentById(R.id.step_list);
        if (slf != null) {
            // The active id is read before the item is removed, since removal may change the
            // fragment's selection.
            String activeId = slf.getActivatedPosition();
            slf.removeStepItem(step);

            /* if currently selected step was deleted */
            if (step.getId().equals(activeId)) {
                /*
                 * clear out detail pane because currently selected step is
                 * stale
                 */
                Fragment someFrag = sfm.findFragmentById(R.id.step_detail_container);
                // Assumes a detail fragment exists whenever the removed step was selected.
                FragmentTransaction fragmentTransaction2 = sfm.beginTransaction().remove(someFrag);

                fragmentTransaction2.commit();

            }
        }
    }

    @Override
    protected void modifiedStep(Step step) {
        FragmentManager sfm = getSupportFragmentManager();
        StepListFragment slf = (StepListFragment) sfm.findFragmentById(R.id.step_list);
        if (slf != null) {
            slf.modifiedStepItem(step);
        }
    }

    private void hideKeyboard() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void commitWorkDataSyncly() {
        long workDbId = work.getId();
        ContentResolver cr = this.getContentResolver();
        Date now = new Date();
        // A database id below 1 means the work has never been inserted, so it is created along
        // with a self-assignment.
        if (workDbId < 1) {

            work.setStatus(NEW);
            String userId = ApplicationSettings.getCurrentUserId(getApplicationContext());
            work.setCreatedById(userId);
            work.setLastUpdate(now);
            work.setCreatedOn(now);
            WorkCursorUtil workCursorUtil = WorkCursorUtil.getInstance();

            workCursorUtil.insertItem(cr, work);
            String selection = BaseCursorUtil.getWhereEqualToString("work_serverId", work.getWorkId());
            // Reloads the row by its server id so work picks up the database id set on insert; if
            // not found, work keeps the unsaved object.
            Work[] workings = workCursorUtil.getItems(cr, selection);
            if (workings.length > 0) {
                work = workings[0];
            }

            // Each new work gets an assignment from the current user to the same user, already
            // marked reviewed and notified.
            Assignment assignment = new Assignment();
            String assignmentId = UUID.randomUUID().toString();
            assignment.setAssignmentId(assignmentId);
            assignment.setAssignedById(userId);
            assignment.setPersonId(userId);
            assignment.setStatus("reviewed");
            assignment.setSyncStatus("new");
            assignment.setAssignedOn(now);
            assignment.setWorkId(work.getWorkId());
            assignment.setNotified("yes");

            BaseCursorUtil<Assignment> assignmentUtil = AssignmentCursorUtil.getInstance();
            assignmentUtil.insertItem(cr, assignment);
            SelmetorApplication.sendEvent(this, "Work", "WorkNewCreated",
                    "New Work Created");
        } else {
            String currentStatus = work.getStatus();
            String updatedStatus = DIRTY;
            // A work not yet synced stays NEW so it is still treated as a creation instead of an
            // update.
            if (NEW.equals(currentStatus)) {
                updatedStatus = NEW;
            }
            work.setStatus(updatedStatus);
            work.setLastUpdate(now);

            WorkCursorUtil workCursorUtil = WorkCursorUtil.getInstance();

            String workSelection = BaseCursorUtil.getWhereEqualToString("work_serverId",
                    work.getWorkId());
            workCursorUtil.updateItem(cr, work, workSelection);
            SelmetorApplication.sendEvent(this, "Work", "WorkEditDone",
                    "Edit Work Done");
        }

        ProjectCursorUtil pcu = ProjectCursorUtil.getInstance();
        // Touches the parent project after both the create and edit paths.
        pcu.touchObject(cr, work.getProjectId());

    }

    @Override
    public void handleBackButton() {
        SlidingPaneLayout spl = (SlidingPaneLayout) this
                .findViewById(R.id.step_list_SlidingPane);
        // Same test as onBackPressed, but invalid data opens the list pane through showError
        // instead of doing nothing.
        if (!mTwoPane || !spl.isSlideable() || spl.isOpen()) {
            // save data and finish activity.
            boolean dataReturnValid = this.getDataFromViews();
            if (dataReturnValid == false) {
                // if data not valid show as such.
                this.showError();

            } else {

                markDone();
                commitData();
                // The work row is written on a background task that is waited for before
                // finish().
                finish();
            }
        } else {
            // moving back from detail to current steplist
            if (spl != null) {
                spl.openPane();
                hideKeyboard();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
