/*
 * Edits one feed step of a graph: the step's data string, its ordered list of form components
 * shown in a draggable grid, and an optional workflow action picked from a filtered auto-complete
 * list. updateContent copies the step into the views and restores the action from JSON, and
 * saveContent writes the data string and the action JSON back. Deletes, moves and additions arrive
 * through the ComponentSectionObserver methods, which change the step's sub-component list and
 * then ask drawRequestCaller to refresh the grid. Typing in the action field restarts a loader
 * whose results refill the suggestion adapter.
 */
package com.selmetor.engine.framework.android.editors;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FeedStep;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.LabelFormComponent;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ComponentSectionObserver;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Views are built in onCreateView, and onActivityCreated then builds the adapter and view map, so
 * componentAdapter and viewMap stay null until the activity is created.
 */
public class FeedStepEdit extends StepEditFragment implements ComponentSectionObserver<FormComponent> {

    public class FeedStepEditVerticalScrollableMap extends VerticalScrollableViewMap<String> {

        public FeedStepEditVerticalScrollableMap(VerticalObservableScrollView scroller, GridLayout grid) {
            super(scroller, grid);
        }
    }

    /**
     * Prefix of generated component ids; getNewComponentID scans the ids that begin with it to
     * find the highest number in use.
     */
    private static final String PREFIX = "c";
    /**
     * A single fixed loader id, so each restartLoader call replaces the previous workflow query
     * instead of running beside it.
     */
    private static final int WORKFLOW_LOADER_ID = 20160430;

    private FormEditComponentAdapter componentAdapter;
    FeedStepEditVerticalScrollableMap viewMap;
    private EditText dataStringTexView;
    private TextView idLabel;

    private AutoCompleteTextView autoTextInvokeFlow;
    private FlowsArrayAdapter flowsArrayAdapter;
    /**
     * Action chosen for the feed item, serialised to JSON by saveContent and read back by
     * updateContent; it stays empty until a workflow is picked or loaded.
     */
    private HashMap<Object, Object> actionData = new HashMap<>();

    /**
     * Joins prefix and number, e.g. PREFIX "c" and 4 give "c4".
     */
    private static final String FORMAT_COMPONTID = "{0}{1}";
    /**
     * Layout updates are requested through this caller instead of calling updateFormItems
     * directly; its runOp performs the redraw.
     */
    private DelayedFunctionCaller drawRequestCaller = new DelayedFunctionCaller(100) {
        @Override
        public void runOp() {
            updateFormItems();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is passed as observer, so edits made through the grid are reported back to
        // this fragment's observer methods.
        componentAdapter = new FormEditComponentAdapter(getActivity(), 0, this);
        View root = getView();
        GridLayout gridLayout = (GridLayout) root.findViewById(R.id.feed_edit_entry_ListGrid);
        VerticalObservableScrollView scrollView = (VerticalObservableScrollView) root.findViewById(R.id.photo_deco_scroll);
        viewMap = new FeedStepEditVerticalScrollableMap(scrollView, gridLayout);
        viewMap.setAdapter(componentAdapter);

        viewMap.setDataEndIndex((short) 30);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_feed, container, false);
        setIntercept(rootView);
        idLabel = (TextView) rootView.findViewById(R.id.feed_edit_datasource_id);
        dataStringTexView = (EditText) rootView.findViewById(R.id.feed_edit_datasource);
        autoTextInvokeFlow = (AutoCompleteTextView) rootView.findViewById(R.id.feed_edit_component_grid_action);

        View vTxtIn = rootView.findViewById(R.id.feed_edit_entry_button_text);
        vTxtIn.setOnClickListener(getNewTextViewClickListener());

        flowsArrayAdapter = new FlowsArrayAdapter(getActivity(), R.layout.workflow_compact_listitem);
        autoTextInvokeFlow.setAdapter(flowsArrayAdapter);
        // The watcher reloads suggestions as the user types; picking an item also sets the text
        // and so fires it again.
        autoTextInvokeFlow.addTextChangedListener(getTextWatcher());

        autoTextInvokeFlow.setOnItemClickListener(getAutoItemClickListener());

        return rootView;
    }

    @NonNull
    private View.OnClickListener getNewTextViewClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewLabelSection();
            }
        };
    }

    @NonNull
    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Empty text leaves the current suggestions in place rather than querying with an
                // empty filter.
                if (!TextUtils.isEmpty(text)) {
                    LoaderManager lm = getActivity().getSupportLoaderManager();
                    Bundle bundle = new Bundle();
                    bundle.putString(WorkFlowLoaderHandler.KEY_FILTER, text);
                    // Restarting under the same id discards the previous loader; the handler's
                    // onCreateLoader reads the filter back from the bundle.
                    lm.restartLoader(WORKFLOW_LOADER_ID, bundle, new WorkFlowLoaderHandler());
                }
            }
        };
    }

    @NonNull
    private AdapterView.OnItemClickListener getAutoItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                Work work = (Work) adapter.getItem(position);
                String workId = work.getWorkId();
                // A fresh map replaces any action loaded earlier. It holds the action name
                // invokeWorkFlow, the workflow id as param and the workflow name as displayText.
                actionData = new HashMap<>(2);
                actionData.put("action", "invokeWorkFlow");
                actionData.put("param", workId);
                actionData.put("displayText", work.getName());
                // The name shown here is what updateContent later restores from displayText.
                autoTextInvokeFlow.setText(work.getName());
            }
        };
    }

    @Override
    protected void saveContent() {
        Graph graph = getGraph();
        FeedStep feedStep = (FeedStep) graph.getStep(this.itemId);
        // Nothing is saved if the graph has no step for itemId.
        if (null == feedStep) {
            return;
        }
        ArrayList<FormComponent> subComponents = feedStep.getSubComponents();
        for (FormComponent subComponent : subComponents) {
            String id = subComponent.getId();
            viewMap.get(id);
        }
        String text = this.dataStringTexView.getText().toString();
        feedStep.setDataString(text);
        // The action map is stored as a JSON string. On an IOException the error is printed and
        // the step keeps its previous action, while the data string is still saved.
        ObjectMapper mapper = new ObjectMapper();
        try {
            String jsonMapStringRepresentation = mapper.writeValueAsString(actionData);
            feedStep.setFeedItemAction(jsonMapStringRepresentation);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateContent() {
        Graph graph = getGraph();
        // Without a graph, or without a step for itemId, the views are left as they are.
        if (null == graph) {
            return;
        }
        Step stepToCheck = graph.getStep(this.itemId);
        if (null != stepToCheck) {
            FeedStep feedStep = (FeedStep) stepToCheck;
            String dataString = feedStep.getDataString();
            this.dataStringTexView.setText(dataString);
            ArrayList<FormComponent> subComponents = feedStep.getSubComponents();
            // set parent so we know we hold them...
            for (FormComponent formComponent : subComponents) {
                formComponent.setParent(feedStep);
            }
            // The adapter keeps this list itself, not a copy, so the grid shows the step's
            // components as returned.
            this.componentAdapter.setData(subComponents);
            String feedItemAction = feedStep.getFeedItemAction();
            if (!TextUtils.isEmpty(feedItemAction)) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Reverses saveContent: the JSON becomes a HashMap, and its displayText, when
                    // present, refills the action field. A parse failure is printed and actionData
                    // keeps its earlier value.
                    actionData = mapper.readValue(feedItemAction, HashMap.class);
                    Object displayText = actionData.get("displayText");
                    if (displayText != null) {
                        autoTextInvokeFlow.setText(displayText.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // draw...
            this.drawRequestCaller.requestOperation();
        }
    }

    @Override
    protected void removeModelBinding() {

    }

    @Override
    protected void addModelBinding() {

    }

    @Override
    public void deletedEntry(FormComponent formComponent) {
        // Removes the component from the step, detaches it from its parent, drops its entry from
        // viewMap by id and asks for a redraw.
        FeedStep feedStep = (FeedStep) getGraph().getStep(this.itemId);
        ArrayList<FormComponent> subComponents = feedStep.getSubComponents();
        subComponents.remove(formComponent);
        formComponent.setParent(null);
        viewMap.removeItem(formComponent.getId());
        this.drawRequestCaller.requestOperation();
    }

    @Override
    public void movedItem(int originalPosition, int moveTo) {
        FeedStep feedStep = (FeedStep) getGraph().getStep(this.itemId);
        ArrayList<FormComponent> subComponents = feedStep.getSubComponents();
        // Removal comes first, so moveTo is an index into the shortened list. For example, with 4
        // items, moving item 1 to 3 leaves 3 items after removal, and since 3 equals the new size
        // the item is appended at the end.
        FormComponent formComponent = subComponents.get(originalPosition);
        subComponents.remove(originalPosition);
        if (moveTo == subComponents.size()) {
            subComponents.add(formComponent);
        }
        else {
            subComponents.add(moveTo, formComponent);
        }
        // The moved component's entry is removed from viewMap by id before the redraw is
        // requested.
        viewMap.removeItem(formComponent.getId());
        this.drawRequestCaller.requestOperation();
    }

    @Override
    public void addedItem(FormComponent formComponent) {
        Graph graph = getGraph();
        FeedStep feedStep = (FeedStep) graph.getStep(this.itemId);
        String parentId = feedStep.getId();
        // The component records the step's id as its parent id before being added; the adapter is
        // then handed the step's list again so it sees the new entry.
        formComponent.setParentId(parentId);
        feedStep.addComponent(formComponent);
        ArrayList<FormComponent> subComponents = feedStep.getSubComponents();
        componentAdapter.setData(subComponents);
        this.drawRequestCaller.requestOperation();
    }

    @Override
    public void modifiedItem(FormComponent formComponent) {

    }


    protected void addNewLabelSection() {
        String newComponentID = getNewComponentID();
        // A new label starts with empty text and the next free id.
        LabelFormComponent labelFormComponent = new LabelFormComponent(newComponentID, "");
        addedItem(labelFormComponent);
    }

    protected String getNewComponentID() {
        // Ids with the prefix are parsed as integers and the highest is kept. For example, ids c1,
        // c3 and t7 give 3, so the new id is c4; with no prefixed ids the result is c1.
        int global = 0;
        Graph graph = getGraph();
        FeedStep feedStep = (FeedStep) graph.getStep(this.itemId);
        ArrayList<FormComponent> subComponents = feedStep.getSubComponents();
        for (FormComponent subComponent : subComponents) {
            String id = subComponent.getId();
            if (id.startsWith(PREFIX)) {
                String intStr = id.replace(PREFIX, "");
                int intValue = Integer.valueOf(intStr);
                if (intValue > global) {
                    global = intValue;
                }
            }
        }
        global += 1;
        return MessageFormat.format(FORMAT_COMPONTID, PREFIX, global);
    }

    protected void updateFormItems() {
        this.viewMap.updateLayout();
    }


    /**
     * Loader callbacks for the workflow suggestions: builds a loader filtered by the typed text
     * within the fragment's projectId, and mirrors its results into flowsArrayAdapter.
     */
    public final class WorkFlowLoaderHandler implements LoaderManager.LoaderCallbacks<Work[]> {

        public static final String KEY_FILTER = "filterString";

        @Override
        public Loader<Work[]> onCreateLoader(int id, Bundle args) {
            // Without arguments the filter is an empty string.
            String filterText = (args == null) ? "" : args.getString(KEY_FILTER);
            WorkflowsLoader workflowsLoader = new WorkflowsLoader(SelmetorApplication.getContext());
            workflowsLoader.setFilterText(filterText);
            workflowsLoader.setProjectId(projectId);
            return workflowsLoader;
        }

        @Override
        public void onLoadFinished(Loader<Work[]> loader, Work[] data) {
            // Each finished load replaces the suggestions rather than adding to them, and a reset
            // leaves the list empty.
            flowsArrayAdapter.clear();
            flowsArrayAdapter.addAll(data);
        }

        @Override
        public void onLoaderReset(Loader<Work[]> loader) {
            flowsArrayAdapter.clear();
        }
    }
}
