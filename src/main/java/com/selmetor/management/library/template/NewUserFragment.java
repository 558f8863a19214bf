/*
 * Shows featured templates to a new user as a selectable card grid and starts project creation
 * from the chosen ones. The host activity pushes TopLevelData into updateItem, which fills the
 * adapter, reads the stored creation state on a background thread and requests a redraw. Each
 * redraw runs doGridChecks to choose which of the grid, empty, creating and action views is
 * visible. Card taps toggle ids in selectedIds, and the action button sends those ids to the
 * TemplateUnmarshall service. The service's state broadcasts, received only while the fragment is
 * resumed, switch between the creating view and the outcome.
 */
package com.selmetor.management.library.template;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.HomeMultipane;
import com.selmetor.management.library.NavigationDrawerFragment;
import com.selmetor.management.library.R;
import com.selmetor.management.library.TopLevelData;
import com.selmetor.management.library.project.CardActionObserver;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.util.ArrayList;

public class NewUserFragment extends Fragment implements ActivityDataObserver<TopLevelData> {

    private static final String KEY_DATA_END = "data_end_index";
    private static final String KEY_SELECTED_IDS = "selectedIds";

    private TemplatesVerticalScrollableGridMap viewMap;
    private TemplateBroadcastReceiver receiver;

    private VerticalObservableScrollView scrollView;

    private View emptyView;
    private View creatingView;
    private GridLayout grid;
    private View actionGrid;
    private View actionButton;
    private TextView actionHeader;
    private TextView actionDescription;
    private NewUserTemplatesAdapter adapter;

    /**
     * Redraw requests from selection changes and data updates all go through this caller rather
     * than calling updateLayout directly; runOp is where the view map finally relayouts.
     */
    private DelayedFunctionCaller drawRequestCaller = new DelayedFunctionCaller(200) {
        @Override
        public void runOp() {
            viewMap.updateLayout();
        }
    };
    /**
     * Passed to the adapter by reference in updateItem, so toggles made by the observer are seen
     * by bindData without another call.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * False while projects are being created; doGridChecks then shows only the creating view.
     */
    private boolean idle = true;


    @Override
    public void updateItem(TopLevelData item) {
        // Keep data and populate.
        adapter.addAll(item.getFeatured());
        adapter.setSelectedIds(selectedIds);
        AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                // Find current state and reset if needed...
                SharedPreferences preferences = getActivity().getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
                // 11 sets idle and 12 clears it; a missing key counts as 11, and any other stored
                // value leaves idle unchanged.
                int state = preferences.getInt("com.selmetor.management.library.template_state", 11);
                switch (state){
                    case 11:
                        idle = true;
                        break;
                    case 12:
                        idle = false;
                }
                // idle is written before the redraw is requested, so the following doGridChecks
                // sees the stored state.
                drawRequestCaller.requestOperation();
                return null;
            }
        };
        task.execute(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.newuser_layout, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        scrollView = (VerticalObservableScrollView) view.findViewById(R.id.newUserDetailsScroll);
        emptyView = view.findViewById(R.id.newUserListEmpty);
        creatingView = view.findViewById(R.id.newUserCreatingProjects);
        grid = (GridLayout) view.findViewById(R.id.newUserListGrid);
        actionGrid = view.findViewById(R.id.newUserAction);
        actionButton = view.findViewById(R.id.newUserActionButton);
        actionHeader = (TextView) view.findViewById(R.id.newUserActionHeader);
        actionDescription = (TextView) view.findViewById(R.id.newUserActionDescription);
        // Set scroller position
        viewMap = new TemplatesVerticalScrollableGridMap(scrollView, grid);
        // Replaces the adapter made in onAttach and binds it to the new view map, so the grid and
        // later updateItem calls share one adapter.
        adapter = new NewUserTemplatesAdapter(getActivity(), observer);

        viewMap.setAdapter(adapter);
        if(savedInstanceState != null){
            // Restores how far the grid had loaded, defaulting to DEF_WIN_SIZE when the key is
            // absent.
            short endIndex = savedInstanceState.getShort(KEY_DATA_END, VerticalScrollableViewMap.DEF_WIN_SIZE);
            // This replaces the list object; the adapter keeps pointing at the previous list until
            // the next updateItem hands it this one.
            selectedIds = savedInstanceState.getStringArrayList(KEY_SELECTED_IDS);
            viewMap.setDataEndIndex(endIndex);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch background thread to process.
                Context context = SelmetorApplication.getContext();
                // The service gets the selected ids and the onboard action type; its progress
                // returns as broadcasts on the same action string, caught by
                // TemplateBroadcastReceiver.
                Intent intent2 =  new Intent(context, TemplateUnmarshall.class);
                intent2.putStringArrayListExtra("com.selmetor.management.library.resourceIds", selectedIds);
                intent2.putExtra("com.selmetor.management.library.actionType", "com.selmetor.management.library.newuseronboard");
                context.startService(intent2);

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver exists only between onResume and onPause, so broadcasts sent while paused
        // are missed; updateItem's read of the stored state is the other way idle gets updated.
        IntentFilter statusIntentFilter = new IntentFilter(
                "com.selmetor.management.library.newuseronboard");
        receiver = new TemplateBroadcastReceiver();
        getActivity().registerReceiver(receiver,
                statusIntentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check and reset keep a second onPause from unregistering the same receiver
        // twice.
        if(receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Prep adapter
        adapter = new NewUserTemplatesAdapter(getActivity(), observer);
        attachingObserver();
    }

    private void attachingObserver() {
        Activity activity = getActivity();
        // Only hosts implementing ActivityDataSubject feed data in; with any other host the
        // fragment never receives updateItem.
        if (activity instanceof ActivityDataSubject) {
            ActivityDataSubject<TopLevelData> topActivity = (ActivityDataSubject<TopLevelData>) activity;
            topActivity.attach(this);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Detach observer to remove this as target.
        detachObservers();
    }

    private void detachObservers() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ActivityDataSubject) {
            ActivityDataSubject<TopLevelData> topActivity = (ActivityDataSubject<TopLevelData>) activity;
            topActivity.detach(this);
        }
    }

    /**
     * Only affirmativeAction does anything: it toggles the tapped template in selectedIds and
     * requests a redraw.
     */
    private CardActionObserver<Template> observer = new CardActionObserver<Template>(){

        @Override
        public void undoDeleteItem(Template item) {

        }

        @Override
        public void deletedItem(Template item) {

        }

        @Override
        public void affirmativeAction(Template item) {
            String templateId = item.getTemplateId();
            // The contains check keeps each id at most once, so a second tap removes it and the
            // list never holds duplicates.
            if(selectedIds.contains(templateId)){
                // Unselect
                selectedIds.remove(templateId);
            }
            else{
                selectedIds.add(templateId);
            }

            drawRequestCaller.requestOperation();

        }
    };

    /**
     * Returns the adapter's item count, or 0 when there is no adapter, creation is in progress or
     * the view is gone. onPreUpdateGrid treats 0 as "do not update", so an empty list also skips
     * the grid update.
     */
    public int doGridChecks(){

        int dataCount = 0;
        if(adapter == null){
            return dataCount;
        }

        if (!idle){
            // Show while creating items until flag changes.
            scrollView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            actionGrid.setVisibility(View.INVISIBLE);
            creatingView.setVisibility(View.VISIBLE);
            return dataCount;
        }

        View view = getView();
        // The views are not ready yet, so another redraw is requested to retry later.
        if(view == null){
            drawRequestCaller.requestOperation();
            return dataCount;
        }

        creatingView.setVisibility(View.INVISIBLE);
        dataCount = adapter.getCount();

        // Modify view for number of items.
        if(dataCount == 0) {
            // Empty
            scrollView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Has data.
            scrollView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }

        // Handle actions.
        int selectedCount = selectedIds.size();
        if(selectedCount == 0){
            // Hide action.
            actionGrid.setVisibility(View.GONE);
        }
        else if(1 == selectedCount){
            // Show action.
            actionGrid.setVisibility(View.VISIBLE);
            // Set text.
            actionDescription.setText("START WITH THIS");
            actionHeader.setText("TEMPLATE");
        }
        else if(1 < selectedCount){
            // Show action.
            actionGrid.setVisibility(View.VISIBLE);
            // Set text.
            actionDescription.setText("START WITH THESE");
            actionHeader.setText("TEMPLATES");
        }
        return dataCount;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store current view map item position and boundaries.
        outState.putShort(KEY_DATA_END, viewMap.getDataEndIndex());
        outState.putStringArrayList(KEY_SELECTED_IDS, selectedIds);
    }

    public class TemplatesVerticalScrollableGridMap extends VerticalScrollableViewMap<Long> {
        public TemplatesVerticalScrollableGridMap(VerticalObservableScrollView scrollView, GridLayout parentGrid) {
            super(scrollView, parentGrid);
        }

        @Override
        public boolean onPreUpdateGrid() {
            // Performs pre-updates like nullity checks etc.
            boolean isReadyToUpdate = doGridChecks() != 0;
            return isReadyToUpdate;
        }

        @Override
        public View.OnClickListener getOnClickListener(View view, Long key) {
            // The cast holds because this fragment only ever sets a NewUserTemplatesAdapter on the
            // map.
            NewUserTemplatesAdapter adapter1 = (NewUserTemplatesAdapter)getAdapter();
            return adapter1.getPositiveActionListener(view);
        }
    }



    public class TemplateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra counts as 11 (finished). A finished run with a false or
            // missing result code restores the grid and action so the same selection can be
            // retried.
            int state = intent.getIntExtra("com.selmetor.management.library.template_state", 11);
            switch(state){
                case 11:
                    idle = true;
                    boolean result = intent.getBooleanExtra("com.selmetor.management.library.resultCode", false);
                    if(!result){
                        // Keep things as they are (second chance)
                        scrollView.setVisibility(View.VISIBLE);
                        actionGrid.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.INVISIBLE);
                        creatingView.setVisibility(View.INVISIBLE);
                        break;
                    }
                    // Launch next activity...
                    if(selectedIds.size() > 0){
                        // Go to projects tab...
                        HomeMultipane activity = (HomeMultipane) getActivity();
                        activity.setSelectedPosition(NavigationDrawerFragment.NavigatorSelection.ViewProjects.ordinal());
                        activity.requestReplacement();
                        SharedPreferences preferences = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("newInstall", false);
                        edit.commit();
                        // The count is read before the clear below, so the toast text still
                        // matches how many templates were chosen.
                        boolean single = (selectedIds.size() == 1);
                        Toast toast = Toast.makeText(SelmetorApplication.getContext(), single ? "Created a project" : "Created your projects", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    // After a successful run the action is hidden and the selection cleared
                    // whether or not anything was selected.
                    actionGrid.setVisibility(View.INVISIBLE);
                    // Update ourselves
                    selectedIds.clear();
                    break;
                case 12:
                    // State 12 switches to the creating view only if this fragment has something
                    // selected; otherwise idle and the views stay as they are.
                    if(selectedIds.size() > 0){
                        idle = false;
                        scrollView.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.INVISIBLE);
                        actionGrid.setVisibility(View.INVISIBLE);
                        creatingView.setVisibility(View.VISIBLE);
                    }
                    break;
            }

        }
    }
}
