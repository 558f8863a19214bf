/*
 * Loads, off the main thread, what a flow preview needs: the work record matching the flow id, the
 * project that work belongs to, the assignments for that work, and, when both an assignment id and
 * an instance id are set, the flow's nodes read through a short-lived executor. Callers set the
 * ids through the setters before the load starts, and each load fills and returns a new FlowData.
 * The executor is built and shut down under one lock, and its nodes are stored in the result under
 * the instance id.
 */
package com.selmetor.management.library.flow;

import android.content.ContentResolver;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.service.AndroidFlowConfigFactory;
import com.selmetor.engine.framework.api.FlowExecutor;
import com.selmetor.engine.framework.api.FlowNodesReader;
import com.selmetor.engine.framework.api.IfcFlowExecutor;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;
import com.selmetor.engine.framework.api.IfcServiceConfig;
import com.selmetor.engine.framework.api.graph.FlowEdgeNode;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FlowPreviewLoader extends AsyncTaskLoader<FlowData> {

    /**
     * Empty by default, so no executor is built and no nodes are read until an instance id is set.
     */
    private String instanceId = "";

    private String projectId = "";

    private String flowId = "";

    /**
     * Also empty by default; an empty assignment id makes setupService return null and readNodes
     * do nothing.
     */
    private String assignmentId = "";

    private String flowType;

    private FlowData data;

    /**
     * Held while an executor is configured and while one is shut down, so those two steps never
     * run at once for this loader.
     */
    private Object loaderLock = new Object();

    private String[] instanceIds;

    private boolean reviewMode = true;

    protected Graph graph;

    public FlowPreviewLoader(Context context) {
        super(context);
    }

    @Override
    public FlowData loadInBackground() {
        // Each load starts from a new result, and the reads below fill it in order: readProject
        // must follow readFlow because it finds the project through the work that readFlow stored.
        data = new FlowData();

        // First lets read out the flow
        readFlow();

        // Then the project
        readProject();

        // Read associated assignments
        readAssignment();

        // Null comes back when the assignment or instance id is empty, and then the result holds
        // no preview nodes.
        FlowExecutor executor = setupService(instanceId);
        if (executor != null) {
            readNodes(instanceId, executor);
            // The executor is shut down right after its nodes are copied out, so it lives only for
            // this one load.
            shutdown(executor);
        }
        return data;
    }

    private void shutdown(IfcFlowExecutor service) {
        synchronized (loaderLock) {
            System.out.println("Shutting down service!");
            if (service != null) {

                service.shutdown();
            }
        }

    }

    private void readProject() {
        //TODO: Incorperate instance information in the reading

        //At this point lets find the project that this flow is based upon
        Work work = data.getWork();
        if (work != null) {
            BaseCursorUtil<Project> projectCursorUtil = ProjectCursorUtil.getInstance();
            String where = BaseCursorUtil.getWhereEqualToString("projects_serverId",work.getProjectId());
            Project[] projects = projectCursorUtil.getItems(SelmetorApplication.getContext().getContentResolver(),where);
            // Only the first matching project is used; with no work or no match, the project stays
            // unset.
            if (projects.length > 0) {
                Project project = projects[0];
                data.setProject(project);
            }
        }
    }

    private void readFlow() {
        //TODO: Incorperate instance information in the reading

        BaseCursorUtil<Work> workUtil = WorkCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("work_serverId",flowId);
        Work[] works = workUtil.getItems(SelmetorApplication.getContext().getContentResolver(),where);
        // Only the first work whose server id equals the flow id is kept.
        if (works.length > 0) {
            Work work = works[0];
            data.setWork(work);
        }
    }


    private void readAssignment() {
        //TODO: Incorperate instance information in the reading

        BaseCursorUtil<Assignment> assCursorUtil = AssignmentCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("assignments_workid",flowId);
        Assignment[] assignments = assCursorUtil.getItems(SelmetorApplication.getContext().getContentResolver(),where);

        // Every assignment whose work id equals the flow id is stored as returned, with no further
        // filtering.
        data.setAssignments(assignments);
    }


    /**
     * Creates an executor for the given configuration and attaches a client that ignores all callbacks.
     */
    protected FlowExecutor setupService(IfcServiceConfig config) {
        System.out.println("Creating service!");
        FlowExecutor executor = FlowNodesReader.getExecutor(config, true);
        // Callbacks from the executor go to a client that does nothing; this loader only reads the
        // nodes afterwards.
        executor.setClient(getIfcServiceClient());
        return executor;
    }

    @NonNull
    private IfcServiceClient getIfcServiceClient() {
        return new IfcServiceClient() {
            @Override
            public void acceptProcessableVisitor(IfcProcessable processable) {

            }

            @Override
            public void taskProcessed() {
            }
        };
    }

    /**
     * Builds a configuration for the given instance and creates an executor for it.
     * Returns null if no assignment or instance is set.
     */
    protected FlowExecutor setupService(String instanceId) {

        if (!TextUtils.isEmpty(assignmentId) && !TextUtils.isEmpty(instanceId)) {
            synchronized (loaderLock) {
                // First need to build a configuration
                Map<String, Object> map = new HashMap<>();
                // The config factory reads these keys, including the content resolver under its
                // own key and the flow type, which stays null if never set.
                map.put("PROJECT_ID", projectId);
                map.put("FLOW_ID", flowId);
                map.put("KEY_INSTANCE_ID", instanceId);
                ContentResolver resolver = getContext().getContentResolver();
                map.put("ctnt_reslvr", resolver);
                map.put("FLOW_TYPE", flowType);
                map.put("KEY_ASSIGNMENT_ID", assignmentId);

                AndroidFlowConfigFactory af = new AndroidFlowConfigFactory();
                IfcServiceConfig config = af.createConfigFromProject(map);
                return setupService(config);
            }
        } else {
            return null;
        }
    }


    public void readNodes(String instanceId, IfcFlowExecutor executor) {
        // Same check as in setupService, so an empty assignment or instance id means nothing is
        // read or stored.
        if (!TextUtils.isEmpty(assignmentId) && !TextUtils.isEmpty(instanceId)) {
            // The executor must be a FlowNodesReader, and each node it reads must be a
            // FlowEdgeNode, or the casts below throw ClassCastException.
            FlowNodesReader reader = (FlowNodesReader) executor;
            reader.readAllNodes();
            FlowData data = this.data;
            ArrayList<IfcNode> nodes = reader.getNodes();
            ArrayList<PreviewNode> pNodes = new ArrayList<>(nodes.size());
            for (IfcNode node : nodes) {
                PreviewNode pNode = new PreviewNode(node,((FlowEdgeNode) node).getElement(),node.getTreeNodeId());
                // Inserting at index 0 reverses the reader's order: nodes read as a, b, c end up
                // as c, b, a.
                pNodes.add(0, pNode);
            }

            FlowPreviewData fData = new FlowPreviewData();
            fData.setNodes(pNodes);

            // The reader's flow context is kept with the nodes in the same preview entry.
            fData.setFlowContext(reader.getContext());

            // The entry is stored under the instance id in the result's data map.
            data.getDataMap().put(instanceId, fData);
        }
    }


    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }
}
