/*
 * Shows a form step in preview as a grid of its components. setupViewHolder finds the grid and
 * creates a FlowUsePreviewAdapter for it. assignValues then wraps each component in a PreviewNode
 * backed by a lightweight node that carries only the id and type, refills the adapter, and
 * rebuilds the grid from at most the first ten component views. assignValues depends on the
 * adapter and gridView fields that setupViewHolder assigns.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Space;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUsePreviewAdapter;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.graph.EdgeData;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class FormComponentPreviewHolder extends PreviewHolder {

    private GridLayout gridView;
    private FlowUsePreviewAdapter adapter;

    /**
     * Returns an empty Space tied to the inflater's context and ignores parent; it does not
     * override anything.
     */
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        return new Space(inflater.getContext());
    }

    @Override
    public View initViewHolder(PreviewNode current, LayoutInflater inflater, ViewGroup parent) {
        // The activity field is inherited, and the inflater's context must be an Activity for this
        // cast.
        activity = (Activity) inflater.getContext();
        return inflater.inflate(R.layout.form_preview, parent, false);
    }

    @Override
    public Class<?> getStepClass() {
        return FormStep.class;
    }

    @Override
    public void setupViewHolder(View v, PreviewNode data) {
        gridView = (GridLayout) v.findViewById(R.id.form_preview_grid);
        adapter = new FlowUsePreviewAdapter(v.getContext(), R.id.form_preview_grid);
        // The progress indicator and full-image fields are inherited; here they are looked up in
        // the form_preview layout.
        progresssIndicator = v.findViewById(R.id.photo_deco_progress);
        photoDecoFullImage = (ImageView) v.findViewById(R.id.photo_deco_full_image);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter flowUseReviewBaseAdapter, PreviewNode current, Context context, View v) {
        FormStep step = (FormStep) current.getElement();
        // Every component node gets the same contextual id of the enclosing step.
        String stepid = context.getContextualId(step);
        ArrayList<FormComponent> comps = step.getComponents();
        final ArrayList<PreviewNode> previewNodes = new ArrayList<>();
        Map<String,String> data = current.getNode().getNodeData().getData();
        for(FormComponent c: comps) {
            // Every component receives the same node data map, so each one reads its value from
            // the step's stored data.
            c.setData(data);
            IfcNode node = getNode(c.getId(), c.getType());
            PreviewNode p = new PreviewNode(node, c, stepid);
            previewNodes.add(p);
        }
        adapter.setFlowContext(context);
        // Clearing before addAll replaces the earlier contents, so a recycled view does not keep
        // components from a previous step.
        adapter.clear();
        adapter.addAll(previewNodes);
        // updateLayout only appends children, so the old ones are removed first to prevent
        // duplicates.
        gridView.removeAllViews();
        updateLayout();
    }

    public void updateLayout() {
        // Does nothing until setupViewHolder has created the adapter.
        if(adapter != null) {
            // At most ten components are shown; 14 components render the first 10, and 3 render
            // all 3. Each view is built fresh with a null convertView, takes one auto-placed row,
            // and matches the parent's width.
            for (int i = 0, count = Math.min(10, adapter.getCount()); i < count; ++i) {
                View view = adapter.getView(i, null, gridView);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                gridView.addView(view, i, params);
            }
        }
    }

    /**
     * Builds a node that holds only an id and a type. It has no children, parent or data (those
     * getters return null), and setParent and setNodeData are ignored.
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

}
