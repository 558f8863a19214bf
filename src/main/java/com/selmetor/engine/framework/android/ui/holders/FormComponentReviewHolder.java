/*
 * Review-mode counterpart that lists a form step's components in a vertically scrolling grid.
 * setupViewHolder creates the adapter and a FormReviewGridMapVertical that wraps the scroll view
 * and the grid, then hands the adapter to it. assignValues fills the adapter with one PreviewNode
 * per component and asks the grid map to lay them out. Bitmap clearing is delegated to the grid
 * map, and the holder provides no photo decorator.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUsePreviewAdapter;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.graph.EdgeData;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class FormComponentReviewHolder implements IfcImageViewHolder {

    private FlowUsePreviewAdapter adapter;
    private FormReviewGridMapVertical gridMap;
    private GridLayout gridView;
    private VerticalObservableScrollView scrollView;

    @Override
    public View initViewHolder(PreviewNode current, LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.form_review, parent, false);
    }

    @Override
    public void setupViewHolder(View v, PreviewNode data) {
        gridView = (GridLayout) v.findViewById(R.id.form_review_grid);
        scrollView = (VerticalObservableScrollView) v.findViewById(R.id.form_review_scroll);
        adapter = new FlowUsePreviewAdapter(v.getContext(), R.id.form_review_grid);
        // The adapter must exist before setAdapter, so it is created first.
        gridMap = new FormReviewGridMapVertical(scrollView, gridView);
        gridMap.setAdapter(adapter);
        // The data end index is passed as a short.
        gridMap.setDataEndIndex((short) 25);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter flowUseReviewBaseAdapter, PreviewNode current, Context context, View v) {
        FormStep step = (FormStep) current.getElement();
        // All component nodes share the step's contextual id.
        String stepid = context.getContextualId(step);
        ArrayList<FormComponent> comps = step.getComponents();
        final ArrayList<PreviewNode> previewNodes = new ArrayList<>();
        // The step node's data must be non-null here; its map is handed to every component so each
        // one reads its own value from it.
        Map<String, String> data = current.getNode().getNodeData().getData();
        for (FormComponent c : comps) {
            c.setData(data);
            IfcNode node = getNode(c.getId(), c.getType());
            PreviewNode p = new PreviewNode(node, c, stepid);
            previewNodes.add(p);
        }
        adapter.setFlowContext(context);
        // Clearing and refilling replaces any previous step's components before the grid map
        // rebuilds its layout from the adapter.
        adapter.clear();
        adapter.addAll(previewNodes);
        gridMap.updateLayout();
    }

    @Override
    public boolean needsInitialization(View convertView, PreviewNode current) {
        // The class comparison is exact, so a subclass of FormStep also forces a new view, just
        // like a null convertView.
        return convertView == null || !current.getElement().getClass().equals(FormStep.class);
    }

    @Override
    public void clearLargeBitmaps(View v) {
        // Release is delegated to the grid map, and the view argument is not used.
        gridMap.requestViewRelease();
    }

    @Override
    public void restoreLargeBitmaps(View v) {
        gridMap.requestViewRelease();
    }

    @Override
    public IfcPhotoDecorator getPhotoDecorator() {
        // The holder has no decorator, so callers receive null.
        return null;
    }

    /**
     * Builds a node that holds only an id and a type. It has no children, parent or data (those
     * getters return null), and its parent and data setters do nothing.
     */
    private IfcNode getNode(String id, String nodeType) {
        return new IfcNode() {

            String treeNodeId = id;
            String type = nodeType;

            @Override
            public String getTreeNodeId() {
                return treeNodeId;
            }

            @Override
            public Set<IfcNode> getChildren() {
                return null;
            }

            @Override
            public void setNodeType(String nodeType) {
                type = nodeType;
            }

            @Override
            public void setTreeNodeId(String id) {
                treeNodeId = id;
            }

            @Override
            public IfcNode getParent() {
                return null;
            }

            @Override
            public void setParent(IfcNode postNode) {

            }

            @Override
            public void setNodeData(EdgeData nodeData) {

            }

            @Override
            public String getNodeType() {
                return type;
            }

            @Override
            public IfcNode getChild(String id) {
                return null;
            }

            @Override
            public EdgeData getNodeData() {
                return null;
            }
        };
    }

    /**
     * Grid map that places every item in column 0, one item per auto-assigned row.
     */
    private class FormReviewGridMapVertical extends VerticalScrollableViewMap<String> {

        public FormReviewGridMapVertical(VerticalObservableScrollView view, GridLayout grid) {
            super(view, grid);
            insertAtStart = false;
        }

        @Override
        @NonNull
        public GridLayout.LayoutParams getLayoutParams(int position, View view) {
            // For example, three components end up stacked in rows 0 to 2 of the single column,
            // each spanning one row and one column.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.columnSpec = GridLayout.spec(0, 1);
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            return params;
        }
    }
}
