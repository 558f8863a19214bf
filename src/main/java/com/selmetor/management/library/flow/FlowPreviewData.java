/*
 * Holds one flow instance's preview: the PreviewNode list shown as grid cards and the engine
 * Context the adapter is given with them. Both fields are null until set.
 */
package com.selmetor.management.library.flow;

import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.api.Context;

import java.util.ArrayList;

public class FlowPreviewData {
    private ArrayList<PreviewNode> nodes;
    private Context flowContext;

    public ArrayList<PreviewNode> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<PreviewNode> nodes) {
        this.nodes = nodes;
    }

    public Context getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(Context flowContext) {
        this.flowContext = flowContext;
    }
}
