/*
 * Shows the preview cards of one flow in a horizontally scrolling grid. onCreate wires a
 * GridLayout inside a HorizontalObservableScrollView to a FlowUsePreviewAdapter through a private
 * grid map. It then reads the project, work, instance, assignment and flow-type ids from the
 * launching intent and starts a loader built from them. The loaded FlowData goes to a
 * FlowDataPresenter, which calls back into the inner FlowView; its two grid methods change the
 * screen by replacing or appending the adapter's preview nodes and re-laying out the grid. finish
 * hands the same ids back to the caller as the result.
 */
package com.selmetor.management.library.flow;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.GridLayout;

import com.selmetor.engine.framework.android.ui.FlowUsePreviewAdapter;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.views.HorizontalObservableScrollView;
import com.selmetor.views.HorizontalScrollableViewMap;

public class FlowDetailActivity extends FragmentActivity {

    /**
     * Extra keys for the launching intent and the result; the literal "FLOW_TYPE" and
     * "KEY_ASSIGNMENT_ID" strings used below must stay equal to the ones FlowInvocationManager
     * writes and reads.
     */
    public static final String KEY_PROJID = "KEY_PROJID";
    public static final String KEY_WORKID = "WORKID";
    public static final String KEY_INSTANCE_ID = "INSTANCE_ID";

    /**
     * Marker meaning the card size has not been computed yet.
     */
    private static final int NOT_SET = -1;
    /**
     * Identifies this activity's single loader in its LoaderManager, so refreshData can tell
     * whether the loader already exists.
     */
    private static final int LOADER_ID = 20160330;

    private FlowReviewGridMapHorizontal flowGridMap;
    private GridLayout flowGridView;
    private HorizontalObservableScrollView flowScrollView;
    private FlowUsePreviewAdapter flowAdapter;

    private String projectId;
    private String instanceId;
    private String flowId;
    private String flowType;
    private String assignmentId;

    private int cardWidth = NOT_SET;
    private int cardHeight = NOT_SET;
    private FlowDataPresenter presenter;

    /**
     * Computed once and cached in cardWidth. The application's screen width minus 48 is treated as
     * a dp value and scaled by the display density; for example 360 gives 312, which at density
     * 2.0 rounds to 624 pixels.
     */
    private int getCardWidth(){
        if (cardWidth != NOT_SET){
            return cardWidth;
        }
        else{
            SelmetorApplication application = (SelmetorApplication) SelmetorApplication.getContext();
            int width = application.getScreenWidth();
            Resources r = getResources();
            width = width - 48;
            float holder =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, r.getDisplayMetrics());
            cardWidth = Math.round(holder);
            return cardWidth;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_detail);

        // The action bar is stripped of title, home, icon and custom view and then hidden.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setIcon(null);
            actionBar.setCustomView(null);
            actionBar.hide();
        }
        flowGridView = (GridLayout) findViewById(R.id.flowViewGrid);
        flowScrollView = (HorizontalObservableScrollView) findViewById(R.id.flowViewScroll);
        // The grid map must get the adapter before data arrives, since addGridData and
        // updateGridData both call updateLayout on it.
        flowGridMap = new FlowReviewGridMapHorizontal(flowScrollView, flowGridView);
        flowAdapter = new FlowUsePreviewAdapter(this, R.id.flowViewGrid);

        flowGridMap.setAdapter(flowAdapter);
        flowGridMap.setDataEndIndex((short) 10);
        // The ids must be read before refreshData, because onCreateLoader copies them into the
        // loader.
        extractBundleInfo(savedInstanceState);
        refreshData();

        this.presenter = new FlowDataPresenter(new FlowView());
    }

    /**
     * The first call creates the loader and a later call restarts it with a fresh callback; in
     * both cases forceLoad starts loading at once.
     */
    private void refreshData() {
        LoaderManager loaderManager = getSupportLoaderManager();
        Loader<Object> loader = loaderManager.getLoader(LOADER_ID);
        FlowPreviewLoaderCallback listener = new FlowPreviewLoaderCallback();
        if (loader == null)
            loaderManager.initLoader(LOADER_ID, null, listener).forceLoad();
        else
            loaderManager.restartLoader(LOADER_ID, null, listener).forceLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            handled = true;
        }
        return handled;
    }

    @Override
    public void finish(){
        Intent intent = new Intent();
        intent.putExtra(KEY_INSTANCE_ID,instanceId);
        intent.putExtra("KEY_ASSIGNMENT_ID",assignmentId);
        intent.putExtra(KEY_PROJID,projectId);
        intent.putExtra(KEY_WORKID,flowId);
        intent.putExtra("FLOW_TYPE",flowType);

        setResult(11, intent);
        super.finish();
    }

    /**
     * Replaces the grid contents: clears the adapter, switches it to this preview's flow context
     * and adds its nodes.
     */
    private void addGridData(FlowPreviewData flowPreviewData){
        flowAdapter.clear();
        flowAdapter.setFlowContext(flowPreviewData.getFlowContext());
        flowAdapter.addAll(flowPreviewData.getNodes());
        flowGridMap.updateLayout();
    }

    /**
     * Appends without clearing, so repeated calls accumulate the nodes of several instances, as
     * the presenter does for kiosk flows. Each call also replaces the adapter's flow context with
     * the latest one.
     */
    private void updateGridData(FlowPreviewData flowPreviewData){
        flowAdapter.setFlowContext(flowPreviewData.getFlowContext());
        flowAdapter.addAll(flowPreviewData.getNodes());
        flowGridMap.updateLayout();
    }

    protected void extractBundleInfo(Bundle savedInstanceState) {
        // Intent extras take priority, and the saved state is read only when there is no intent; a
        // missing key leaves its field null.
        Intent intent = getIntent();
        if(intent!=null){
            Bundle bundle = intent.getExtras();
            projectId=bundle.getString(KEY_PROJID);
            flowId=bundle.getString(KEY_WORKID);
            instanceId=bundle.getString(KEY_INSTANCE_ID);
            flowType=bundle.getString("FLOW_TYPE");
            assignmentId=bundle.getString("KEY_ASSIGNMENT_ID");
        }
        else {
            projectId=savedInstanceState.getString(KEY_PROJID);
            flowId=savedInstanceState.getString(KEY_WORKID);
            instanceId=savedInstanceState.getString(KEY_INSTANCE_ID);
            flowType=savedInstanceState.getString("FLOW_TYPE");
            assignmentId=savedInstanceState.getString("KEY_ASSIGNMENT_ID");
        }
    }

    private class FlowReviewGridMapHorizontal extends HorizontalScrollableViewMap<String> {
        public FlowReviewGridMapHorizontal(HorizontalObservableScrollView scrollParent,
                                           GridLayout grid){
            super(scrollParent, grid);
            // Sets the inherited start index to 1 for this map; the end index is set to 10 in
            // onCreate.
            dataStartIndex = 1;
        }

        @Override
        public GridLayout.LayoutParams getLayoutParams(int dataIndex) {
            // Each card takes one undefined grid cell, the cached card width and its own content
            // height. It gets the section's horizontal margin on both sides and none above or
            // below.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            params.width = getCardWidth();
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;

            //grab the margins set for the side of a section and apply them left and right
            SelmetorApplication application = (SelmetorApplication) SelmetorApplication.getContext();
            int margin = (int) application.getResourceDimension(R.dimen.margin_section_horizontal);
            params.setMargins(margin, 0, margin, 0);

            return params;
        }
    }

    /**
     *  a callback for the loader.  Receives updates and tells the view to update
     */
    private class FlowPreviewLoaderCallback implements LoaderManager.LoaderCallbacks<FlowData> {

        @Override
        public Loader<FlowData> onCreateLoader(int id, Bundle args) {
            // The loader is built on the application context and given the ids read in
            // extractBundleInfo, so those fields must be set before it is created.
            Context context = FlowDetailActivity.this.getApplicationContext();
            FlowPreviewLoader loader = new FlowPreviewLoader(context);
            loader.setFlowId(flowId);
            loader.setFlowType(flowType);
            loader.setInstanceId(instanceId);
            loader.setAssignmentId(assignmentId);
            loader.setProjectId(projectId);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<FlowData> loader, FlowData data) {
            // A null result is ignored, leaving the grid as it was.
            if (data != null){
                presenter.setFlowData(data,instanceId,assignmentId);
            }
        }

        @Override
        public void onLoaderReset(Loader<FlowData> loader) {
            //no-op
        }
    }

    /**
     *  wrap the interface that the presenter expects to receive updates on.
     */
    public class FlowView implements IfcFlowView {
        /**
         * This method and updateFlowGridData map the presenter's replace and append requests onto
         * addGridData and updateGridData.
         */
        @Override
        public void addFlowGridData(FlowPreviewData previewData) {
            addGridData(previewData);
        }

        @Override
        public void updateFlowGridData(FlowPreviewData previewData) {
            updateGridData(previewData);
        }

        @Override
        public void updateSelectedProfileImage(String imagePath) {

        }

        @Override
        public void updateSelectedProfileName(String profileId) {

        }

        @Override
        public void updateFlowName(String name) {

        }

        @Override
        public void updateLabel(String projectName) {

        }

        @Override
        public void updateAssignments(Assignment[] assignments) {

        }

        @Override
        public void showPreviewGrid(boolean dataAvailable) {

        }

        @Override
        public void updateAssignedTo(String assignmentLabel) {

        }

        @Override
        public void updateWorkDeleteState(Work work) {

        }
    }
}
