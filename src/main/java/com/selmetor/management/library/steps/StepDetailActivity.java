/*
 * Hosts one step editor fragment for a step of a work item and navigates back to the step list
 * with the work's details. On first creation it reads the item, work and project ids and the step
 * type from the launching intent. It then finds the editor class for that type in the inherited
 * map, creates it by reflection and adds it to the container. Graph loading starts on every
 * creation, and loadedGraph stores the graph and asks the first attached fragment to refresh its
 * content.
 */
package com.selmetor.management.library.steps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.selmetor.engine.framework.android.editors.StepEditFragment;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.AboutDialogFragment;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.util.Date;
import java.util.List;

/**
 * An activity representing a single Step detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link StepEditFragment} chosen by the selected step type.
 * <p>
 */
public class StepDetailActivity extends StepActivity {

    private static final String TAG = StepListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_detail);

        // Runs only on a fresh start. On recreation the fragment manager restores the existing
        // fragment with its arguments, and adding another here would stack a second editor.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();

            Intent intent = getIntent();
            String itemId = intent.getStringExtra("itemId");
            String workId = intent.getStringExtra("workId");
            String projectId = intent.getStringExtra("projectId");
            String toolId = intent.getStringExtra("selStepType");
            arguments.putString("itemId", itemId);
            arguments.putString("workId", workId);
            arguments.putString("projectId", projectId);

            Fragment fragment = null;
            Class stepEditor = map.get(toolId);
            // If reflection fails, the stack trace is printed and the container stays empty.
            try {
                fragment = (StepEditFragment) stepEditor.newInstance();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.step_detail_container, fragment)
                        .commit();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        startLoadingGraph();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();
        switch (itemId) {
            // The toolbar's up arrow uses the same navigation as the back key.
            case android.R.id.home: {
                handleBackButton();
                break;
            }
            default: {
                // library resource ids are not constant, so they can't be switch labels
                if (R.id.menu_settings == itemId) {
                    FragmentManager fm = getSupportFragmentManager();
                    AboutDialogFragment aboutDialog = new AboutDialogFragment();
                    aboutDialog.show(fm, "aboutSelmetor");
                    break;
                }
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    protected void handleBackButton() {
        Intent upIntent = new Intent(this, StepListActivity.class);

        // without a local id, look the work up by its server id
        long id = work.getId();
        if (id < 1L) {
            String selection = BaseCursorUtil.getWhereEqualToString("work_serverId", work.getWorkId());
            WorkCursorUtil workUtil = WorkCursorUtil.getInstance();
            Work[] dbWorks = workUtil.getItems(getContentResolver(), selection);
            // With several rows for the server id the first one wins. With none, or a null result,
            // the extra falls back to 0.
            if (!(null == dbWorks || dbWorks.length == 0)) {
                id = dbWorks[0].getId();
            } else {
                id = 0L;
            }
        }
        // The extras carry the work's fields to StepListActivity. work_dueon is added only when a
        // due date is set, so its absence means no due date.
        upIntent.putExtra("_id", id);
        upIntent.putExtra("work_name", work.getName());
        upIntent.putExtra("work_description", work.getDescription());
        upIntent.putExtra("work_createdon", work.getCreatedOn().getTime());
        upIntent.putExtra("work_flowtype", work.getFlowType());
        upIntent.putExtra("work_status", work.getStatus());
        Date dueOn = work.getDueOn();
        if (null != dueOn) {
            upIntent.putExtra("work_dueon", dueOn.getTime());
        }
        upIntent.putExtra("work_serverId", work.getWorkId());
        upIntent.putExtra("work_projectId", work.getProjectId());
        upIntent.putExtra("work_createdBy", work.getCreatedById());
        NavUtils.navigateUpTo(this, upIntent);
    }

    /**
     * Runs the same up navigation as the home button before the default back handling.
     */
    @Override
    public void onBackPressed() {
        handleBackButton();
        super.onBackPressed();
    }

    @Override
    public void onItemSelected(String projectId, String workId, Step step) {
    }

    @Override
    protected void removedStep(Step step) {
    }

    @Override
    protected void modifiedStep(Step step) {
        // nothing for now
    }

    @Override
    protected void updateView(Graph graph) {
        // Treats the first fragment in the manager's list as the editor. getFragments may return
        // null or an empty list before any fragment is attached, and then nothing is refreshed.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> adapter = fragmentManager.getFragments();
        if (adapter != null && adapter.size() != 0) {
            StepEditFragment fragment = (StepEditFragment) adapter.get(0);
            if (fragment != null) {
                fragment.updateViewContent();
            }
        }
    }

    @Override
    protected void loadedGraph(Graph graph) {
        // Stored in the inherited field so that getGraph returns it.
        this.graph = graph;
        updateView(graph);
    }

    @Override
    public Graph getGraph() {
        return graph;
    }

    /**
     * Reports success without reading any views.
     */
    @Override
    protected boolean getDataFromViews() {
        return true;
    }
}
