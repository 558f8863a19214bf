/*
 * Keeps flow state per instance ID in a static cache and copies it to and from content-provider
 * tables. Saving walks the cached tree from its latest visited node up to the root, replaces that
 * case's flow-table rows, records the last node, stores the context keys and forces an account
 * sync. Loading rebuilds nodes from the flow table, re-links children read before their parents,
 * and caches the last-visited node. State 2 is set when the watched touch file changes; it marks
 * entries stale, so the next build reloads them and unreferenced ones can be evicted.
 * getNodeForUse sets state 1.
 */
package com.selmetor.engine.framework.android.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.graph.EdgeData;
import com.selmetor.engine.framework.api.graph.FlowEdgeNode;
import com.selmetor.engine.framework.api.graph.FlowRootNode;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FlowPersistenceImpl implements SelmetorApplication.TrimMemoryListener {

    /**
     * Kept as a field because a FileObserver stops delivering events once it is garbage collected.
     * It stays null when the touch file cannot be created.
     */
    public FileObserver fileObserver;
    /**
     * MessageFormat pattern that saveContextValue fills with three column and escaped-value pairs,
     * for example case_id='c1' AND flow_id='f1' AND context_id='name'.
     */
    private static final String FORMAT_CTX_KEY = "{0}={1} AND {2}={3} AND {4}={5}";
    private static final String FLOW_STATE = "state";
    private static final String PAUSE_CODE = "100";

    private static final String TAG = "FlowPersistence";

    /**
     * Static, so every caller shares it. Entries are keyed by instance ID alone, with the flow ID
     * stored inside the context. They stay until clearInstance or clearAllInstances removes them.
     */
    private static HashMap<String, FlowInstanceContext> instanceMap = new HashMap<String, FlowInstanceContext>();

    /**
     * Created eagerly when the class loads, so the constructor's touch file and observer are set
     * up once.
     */
    private static final FlowPersistenceImpl instance = new FlowPersistenceImpl();

    private FlowPersistenceImpl() {
        // Any attribute change on this file, such as a touch updating its timestamp, triggers
        // markAllOld, which flags every cached instance as stale.
        File file = new File(SelmetorApplication.getDir(), "flowupdated.txt");
        try {
            // createNewFile leaves an existing file in place, so later runs watch the same file.
            file.createNewFile();
            fileObserver = new FileObserver(file.getAbsolutePath(), FileObserver.ATTRIB) {

                @Override
                public void onEvent(int event, String path) {
                    markAllOld();
                }
            };
            fileObserver.startWatching();
        } catch (IOException e) {
            // On failure no observer runs and fileObserver stays null.
            Log.w("FlowPersistenceImpl", "Touch file not created", e);
        }
    }

    public static FlowPersistenceImpl getInstance() {
        SelmetorApplication app = (SelmetorApplication) SelmetorApplication.getContext().getApplicationContext();
        // Registers the singleton for trim-memory callbacks on each call, so onTrimMemory can
        // evict unreferenced cache entries.
        app.addTrimMemoryListener(instance);
        return instance;
    }

    /**
     * Does nothing when the instance is not cached. Otherwise it descends to the most recently
     * visited node and collects rows for each node up to the root. It then deletes the stored rows
     * for this case and flow, inserts the new ones in a single batch, and records the cached node
     * as last visited.
     */
    public void saveMapForQuexAndCase(final ContentResolver resolver, final String flowId, final String instanceId, String assignmentId) {

        if (TextUtils.isEmpty(flowId))
            throw new IllegalArgumentException("You must pass in the flow ID.");

        if (TextUtils.isEmpty(instanceId))
            throw new IllegalArgumentException("You must pass in the instance ID.");

        FlowInstanceContext flowInstanceContext = instanceMap.get(instanceId);

        if (flowInstanceContext != null) {

            IfcNode node = flowInstanceContext.getNode();
            // Only the chain from this deepest recent node to the root is written. Rows for other
            // branches are removed by the delete below and are not rewritten.
            IfcNode savePoint = getLatestNode(node);

            ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();

            // extractValuesNode returns the parent, so the loop ends after the node whose parent
            // is null, and rows are added leaf first.
            do {
                savePoint = extractValuesNode(savePoint, valueList, instanceId, flowId);
            } while (savePoint != null);

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(valueList.size());

            for (ContentValues value : valueList) {
                ContentProviderOperation op = ContentProviderOperation.newInsert(FlowTreeProvider.CONTENT_URI)
                                                                      .withValues(value).build();
                operations.add(op);
            }

            // Start a clean sweep. Remove all rows.
            String[] args = {FlowTreeProvider.CASE_ID, instanceId, FlowTreeProvider.QUEX_ID, flowId};
            String where = BaseCursorUtil.getWhereEqualToAndString(args);
            // The delete and the batch are separate calls. If the batch fails, the error is only
            // logged, the old rows are already gone, and the last-node row below is still written.
            resolver.delete(FlowTreeProvider.CONTENT_URI, where, null);

            try {
                resolver.applyBatch(FlowTreeProvider.AUTHORITY, operations);
            } catch (final RemoteException e) {
                Log.e(TAG, "Could not add new data", e);
            } catch (final OperationApplicationException e) {
                Log.e(TAG, "Could not add new data", e);
            }

            // Uses the cached node's ID, not the deeper savePoint found above.
            persistIdAsLastNodeVisited(node.getTreeNodeId(), instanceId, flowId, resolver, assignmentId);
        }
    }

    /**
     * Adds rows for one node and returns its parent for the caller's loop. A node without edge
     * data adds nothing. Empty data yields one row without response columns; otherwise there is
     * one row per data entry. Example: data {q1=yes, last_vst=1700} gives two rows sharing the
     * same tree, edge, parent, case and flow IDs. Throws if the tree node ID or edge ID is empty.
     */
    protected FlowEdgeNode extractValuesNode(IfcNode node, ArrayList<ContentValues> valueList, String instanceId,
            String flowId) {

        IfcNode pnode = node.getParent();
        EdgeData nodeData = node.getNodeData();

        if (nodeData == null) return (FlowEdgeNode) pnode;

        String treeNodeId = node.getTreeNodeId();
        String edgeId = nodeData.getId();
        // A root's parent column is stored as an empty string, which extractNodeFromRow reads back
        // as the root marker.
        String ptreeId = pnode == null ? "" : pnode.getTreeNodeId();

        if (TextUtils.isEmpty(treeNodeId))
            throw new IllegalArgumentException("You must passs in the Tree Node ID. ");

        if (TextUtils.isEmpty(edgeId))
            throw new IllegalArgumentException("You must passs in the Edge ID. ");

        Map<String, String> data = nodeData.getData();

        if (data.isEmpty()) {
            ContentValues value = new ContentValues();
            value.put(FlowTreeProvider.TREEFLOW_ID, treeNodeId);
            value.put(FlowTreeProvider.EDGE_ID, edgeId);
            value.put(FlowTreeProvider.PTREEFLOW_ID, ptreeId);
            value.put(FlowTreeProvider.CASE_ID, instanceId);
            value.put(FlowTreeProvider.QUEX_ID, flowId);

            valueList.add(value);
        } else {
            Set<String> keySet = data.keySet();

            for (String key : keySet) {
                String val = data.get(key);

                ContentValues value = new ContentValues();
                value.put(FlowTreeProvider.TREEFLOW_ID, treeNodeId);
                value.put(FlowTreeProvider.EDGE_ID, edgeId);
                value.put(FlowTreeProvider.PTREEFLOW_ID, ptreeId);
                value.put(FlowTreeProvider.CASE_ID, instanceId);
                value.put(FlowTreeProvider.QUEX_ID, flowId);
                value.put(FlowTreeProvider.RESPONSE_ID, key);
                value.put(FlowTreeProvider.RESPONSE_VAL, val);
                valueList.add(value);
            }
        }

        // The parent must be a FlowEdgeNode or null for this cast; null ends the save loop.
        return (FlowEdgeNode) pnode;
    }

    /**
     * Recursively descends into the most recently visited child until no child has data, then
     * returns that node, or the argument itself when it has none. Children with null or empty data
     * are ignored. A child with a last-visit date replaces one without, and a later date replaces
     * an earlier one; on a tie the first found stays. Example: children A at 1000, B at 2000 and C
     * with empty data pick B, then continue into B's children.
     */
    public IfcNode getLatestNode(IfcNode node) {

        IfcNode returnNode = null;

        Set<IfcNode> children = node.getChildren();

        for (IfcNode ifcNode : children) {

            Map<String, String> data = ifcNode.getNodeData().getData();

            if (data != null && !data.isEmpty()) {

                if (returnNode == null) {
                    returnNode = ifcNode;
                } else {

                    Date dateR = getLastVisitDate(returnNode);
                    Date dateN = getLastVisitDate(ifcNode);

                    if (dateN != null)
                        if (dateR == null || dateN.after(dateR))
                            returnNode = ifcNode;
                }
            }
        }

        return returnNode != null ? getLatestNode(returnNode) : node;
    }

    /**
     * Returns the value of the first key containing last_vst, read as epoch milliseconds, or null
     * when no key matches. A non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    protected Date getLastVisitDate(IfcNode node) {

        EdgeData nodeData = node.getNodeData();
        Map<String, String> map = nodeData.getData();
        Date date = null;

        for (String key : map.keySet())
            if (key.contains("last_vst")) {
                String dateStr = map.get(key);
                date = new Date(Long.valueOf(dateStr));
                break;
            }

        return date;
    }

    /**
     * Replaces the single last-node row for this case and flow. The delete count sets sync_status:
     * 0 rows removed gives new and any earlier row gives update, so the first save of a case is
     * new and later saves are updates.
     */
    public void persistIdAsLastNodeVisited(String treeId, String instanceId, String flowId, ContentResolver resolver,
            String assignmentId) {

        String[] args = {FlowTreeProvider.CASE_ID, instanceId, FlowTreeProvider.QUEX_ID, flowId};
        String where = FlowInstanceCursorUtil.getWhereEqualToAndString(args);
        int count = resolver.delete(FlowInstanceNodeProvider.CONTENT_URI, where, null);

        ContentValues values = new ContentValues();
        values.put("treeflow_id", treeId);
        values.put("quex_id", flowId);
        values.put("case_id", instanceId);
        values.put("assignment_id", assignmentId);
        values.put("sync_status", count == 0 ? "new" : "update");

        resolver.insert(FlowInstanceNodeProvider.CONTENT_URI, values);
    }

    /**
     * Format a map from a persistence store for this quex and case.
     */
    public void buildMapForQuexAndCase(final String instanceId, final String flowId, final ContentResolver resolver) {

        // Rebuilds only when the instance is not cached or is marked stale with state 2. An entry
        // that is fresh or in use keeps its in-memory tree.
        FlowInstanceContext instanceContext = instanceMap.get(instanceId);

        if (instanceContext == null || instanceContext.getState() == 2)
            delegateBuildMapForQuex(instanceId, flowId, resolver);
    }

    /**
     * Runs the task of making a map for a quex. Starts
     * from the last node visted.
     */
    public void delegateBuildMapForQuex(final String instanceId, final String flowId,
            final ContentResolver resolver) {

        // Maps each tree node ID to the node built so far, so several rows for the same node merge
        // into one node.
        Map<String, FlowEdgeNode> nodeMap = new HashMap<String, FlowEdgeNode>();
        FlowTreeRow[] rows = getAllTreeRows(instanceId, flowId, resolver);

        // With no stored rows nothing is cached, and any existing cache entry is left as it was.
        if (rows.length == 0) return;

        // Maps a child ID to its missing parent ID for nodes read before their parent row. This
        // can happen because saves insert leaf rows first.
        Map<String, String> orphanList = new HashMap<String, String>();

        for (FlowTreeRow row : rows)
            extractNodeFromRow(nodeMap, row, orphanList, instanceId, flowId);

        for (String nodeId : orphanList.keySet()) {
            FlowEdgeNode node = nodeMap.get(nodeId);
            String pId = orphanList.get(nodeId);
            FlowEdgeNode pnode = nodeMap.get(pId);

            // A parent that never appears leaves the node attached to the placeholder root created
            // in extractNodeFromRow.
            if (pnode != null) node.setParent(pnode);
        }

        // extractNodeFromRow already cached the root; this replaces it with the last-visited node
        // when that node was rebuilt.
        String lastNodeId = getLastNodeId(instanceId, flowId, resolver);

        if (!TextUtils.isEmpty(lastNodeId)) {
            FlowEdgeNode flowEdgeNode = nodeMap.get(lastNodeId);

            if (flowEdgeNode != null) addNodeToCache(flowEdgeNode, instanceId, flowId);
        }
    }

    /**
     * Copies every stored context row for this case and flow into the given context, then sets the
     * state key to the pause code. When no rows exist it returns before setting that key.
     */
    protected void restoreContextImpl(final Context context, final String instanceId, final String flowId,
            final ContentResolver resolver) {

        String where = BaseCursorUtil.getWhereEqualToAndString("case_id", instanceId,
                                                               "flow_id", flowId);
        FlowContextCursorUtil util = FlowContextCursorUtil.getInstance();
        FlowContextRow[] items = util.getItems(resolver, where);

        if (items.length == 0)
            return;

        for (FlowContextRow flowContextRow : items) {

            String resolvedKey = flowContextRow.getContextId();
            String val = flowContextRow.getValue();

            context.addData(resolvedKey, val);
        }

        // Add key to pause next process.
        context.resolveKeyAndAddData(FLOW_STATE, PAUSE_CODE);
    }

    /**
     * Creates the cache entry on first use, otherwise overwrites its node, flow ID and instance
     * ID. The entry's state and handles are left unchanged.
     */
    public void addNodeToCache(IfcNode flowEdgeNode, String instanceId, String flowId) {

        FlowInstanceContext instanceContext = instanceMap.get(instanceId);

        if (instanceContext == null) {
            instanceContext = new FlowInstanceContext();
            instanceMap.put(instanceId, instanceContext);
        }

        instanceContext.setFlowId(flowId);
        instanceContext.setInstanceId(instanceId);
        instanceContext.setNode(flowEdgeNode);
    }

    /**
     * Reads the row written by persistIdAsLastNodeVisited, using only the first match. Returns an
     * empty string when no row exists or its tree ID is empty.
     */
    protected String getLastNodeId(final String caseId, final String quexId, final ContentResolver resolver) {

        String[] args = {"quex_id", quexId, "case_id", caseId};
        String where = BaseCursorUtil.getWhereEqualToAndString(args);

        FlowInstanceCursorUtil util = FlowInstanceCursorUtil.getInstance();
        FlowInstanceData[] items = util.getItems(resolver, where);
        String treeFlowId;

        if (items.length == 0)
            treeFlowId = "";
        else {
            treeFlowId = items[0].getTreeFlowId();

            if (TextUtils.isEmpty(treeFlowId))
                treeFlowId = "";
        }

        return treeFlowId;
    }

    /**
     * Folds one stored row into nodeMap. Each row carries one response pair for one node, so a
     * node with several responses spans several rows. A row with an empty parent ID is a root: the
     * first such row creates and caches a FlowRootNode, and later ones only add their response.
     * Other rows create or update a FlowEdgeNode under their parent.
     */
    protected void extractNodeFromRow(final Map<String, FlowEdgeNode> nodeMap, FlowTreeRow row,
            final Map<String, String> orphanList, String instanceId, String flowId) {

        String treeId = row.getTreeFlowId();
        String edgeId = row.getEdgeId();
        String ptreeId = row.getParentTreeFlowId();
        String responseId = row.getResponseId();
        String responseVal = row.getResponseVal();
        boolean isNodeRoot = TextUtils.isEmpty(ptreeId);

        // Check to see if node exists or is a root node.
        FlowEdgeNode node = nodeMap.get(treeId);

        if (isNodeRoot && node == null) {

            EdgeData edgeData = new EdgeData();
            edgeData.setId(edgeId);
            edgeData.getData().put(responseId, responseVal);
            node = new FlowRootNode(treeId, edgeData);
            addNodeToCache(node, instanceId, flowId);
        } else if (isNodeRoot) {

            // Just add the data.
            EdgeData edgeData = node.getNodeData();
            edgeData.getData().put(responseId, responseVal);
        }

        // Check for parent
        FlowEdgeNode pnode = nodeMap.get(ptreeId);

        // The placeholder parent lets the node be built now. The orphan entry lets
        // delegateBuildMapForQuex swap in the real parent after all rows are read.
        if (pnode == null && !isNodeRoot) {
            pnode = new FlowRootNode(null, null);
            orphanList.put(treeId, ptreeId);
        }

        // Complete and create node.
        if (node == null && !isNodeRoot) {
            EdgeData edgeData = new EdgeData();
            edgeData.setId(edgeId);
            edgeData.getData().put(responseId, responseVal);

            node = new FlowEdgeNode(treeId, pnode, edgeData);
        } else if (!isNodeRoot) {
            // The parent is set again on every row, so a later row can replace an earlier
            // placeholder once the parent has been read.
            node.setParent(pnode);
            node.getNodeData().getData().put(responseId, responseVal);
        }

        // Root rows reach here too, so roots are stored in nodeMap and can be found as parents.
        nodeMap.put(treeId, node);
    }

    /**
     * Fetches every flow-table row for the case and flow; FlowTreeRowCursorUtil.getNext maps each
     * cursor row.
     */
    protected FlowTreeRow[] getAllTreeRows(final String caseId, final String quexId, final ContentResolver resolver) {

        String where = BaseCursorUtil.getWhereEqualToAndString(FlowTreeProvider.CASE_ID, caseId,
                                                               FlowTreeProvider.QUEX_ID, quexId);

        FlowTreeRowCursorUtil util = FlowTreeRowCursorUtil.getInstance();
        FlowTreeRow[] items = util.getItems(resolver, where);
        return items;
    }

    /**
     * Writes each non-empty context key of the cached instance through saveContextValue, using the
     * application's content resolver. Nothing is written when the entry has no context set.
     */
    private void saveContext(String instanceId, String flowId) {

        // Does nothing if the instance is not cached.
        FlowInstanceContext instanceContext = instanceMap.get(instanceId);

        if (instanceContext == null)
            return;

        Context context = instanceContext.getContext();

        if (context != null) {

            Set<String> contextKeys = context.getContextKeys();

            for (String key : contextKeys)
                if (key != null && key.length() != 0) {

                    saveContextValue(context, key, instanceId, flowId, SelmetorApplication.getContext()
                                                                                         .getContentResolver());
                }
        }
    }

    /**
     * Follows the same create-or-update pattern as addNodeToCache, here storing the context that
     * saveContext later writes.
     */
    public void addContextToCache(Context context, String instanceId, String flowId) {

        FlowInstanceContext instanceContext = instanceMap.get(instanceId);

        if (instanceContext == null) {
            instanceContext = new FlowInstanceContext();
            instanceMap.put(instanceId, instanceContext);
        }

        instanceContext.setContext(context);
        instanceContext.setInstanceId(instanceId);
        instanceContext.setFlowId(flowId);
    }

    private void saveContextValue(Context context, String key, String instanceId, String flowId,
            ContentResolver contentResolver) {

        // The value is read through the ${key} placeholder form, while the row stores the bare
        // key.
        String value = context.getData("${" + key + "}");

        FlowContextRow row = new FlowContextRow();
        row.setInstanceId(instanceId);
        row.setFlowId(flowId);
        row.setContextId(key);
        row.setValue(value);

        FlowContextCursorUtil util = FlowContextCursorUtil.getInstance();

        // sqlEscapeString quotes each value, so the pattern itself carries no quotes.
        String where = MessageFormat.format(FORMAT_CTX_KEY, "case_id", DatabaseUtils.sqlEscapeString(instanceId),
                                            "flow_id", DatabaseUtils.sqlEscapeString(flowId),
                                            "context_id", DatabaseUtils.sqlEscapeString(key));
        FlowContextRow[] items = util.getItems(contentResolver, where);

        // Inserts the first time a key is saved for this case and flow, and updates that row on
        // later saves.
        if (items.length == 0)
            util.insertItem(contentResolver, row);
        else
            util.updateItem(contentResolver, row, where);
    }

    /**
     * Called by the touch-file observer. State 2 makes buildMapForQuexAndCase reload the entry and
     * lets clearInstance evict it.
     */
    public void markAllOld() {

        Collection<FlowInstanceContext> values = instanceMap.values();

        for (FlowInstanceContext context : values)
            context.setState(2);
    }

    /**
     * Runs the whole save on the calling thread. The handle added first, only when the instance is
     * cached, is removed at the end by clearInstance. The entry is then evicted only if no other
     * handles remain and it is marked stale.
     */
    public static void requestSaveInstance(String flowId, String instanceId, String assignmentId) {

        instance.addReference(instanceId, instance);
        ContentResolver cr = SelmetorApplication.getContext().getContentResolver();
        instance.saveMapForQuexAndCase(cr, flowId, instanceId, assignmentId);
        instance.saveContext(instanceId, flowId);

        AccountManager accountManager = AccountManager.get(SelmetorApplication.getContext());
        Account[] accounts = accountManager.getAccountsByType("com.selmetor.management.library");

        // Requests synchronization for all accounts of this type once the data above has been
        // written.
        Synchronization.forceSynchronization(accounts, 5000);

        clearInstance(instanceId, instance);
    }

    /**
     * Removes one handle. The entry is dropped only when no handles remain and its state is 2, so
     * an entry in use with state 1 survives even without handles.
     */
    protected static void clearInstance(String instanceId, Object adapter) {

        FlowInstanceContext item = instanceMap.get(instanceId);

        if (item != null) {

            Set<Object> handles = item.getHandles();
            handles.remove(adapter);

            boolean isEmpty = handles.size() == 0;

            if (isEmpty && item.getState() == 2)
                instanceMap.remove(instanceId);
        }
    }

    /**
     * Unlike clearInstance, this ignores state: every entry without handles is removed, stale or
     * not.
     */
    public static void clearAllInstances() {

        if (instanceMap.size() != 0) {

            Set<String> keySet = instanceMap.keySet();
            // Keys are collected first and removed afterwards, because removing from the map while
            // iterating its key set would throw ConcurrentModificationException.
            ArrayList<String> keysToBeRemoved = new ArrayList<String>(keySet.size());

            for (String key : keySet) {

                FlowInstanceContext item = instanceMap.get(key);
                Set<Object> handles = item.getHandles();

                boolean isEmpty = handles.size() == 0;
                if (isEmpty)
                    keysToBeRemoved.add(key);
            }

            for (String key : keysToBeRemoved)
                instanceMap.remove(key);
        }
    }

    /**
     * Returns null for an uncached instance. Otherwise it marks the entry in use with state 1, so
     * clearInstance keeps it until a later markAllOld makes it stale again.
     */
    public IfcNode getNodeForUse(String instanceId) {

        FlowInstanceContext instanceContext = instanceMap.get(instanceId);
        IfcNode node;

        if (instanceContext == null)
            node = null;
        else {
            instanceContext.setState(1);
            node = instanceContext.getNode();
        }

        return node;
    }

    /**
     * Ignored when the instance is not cached, so handles can only be attached after
     * addNodeToCache or addContextToCache.
     */
    public void addReference(String instanceId, Object obj) {

        FlowInstanceContext instanceContext = instanceMap.get(instanceId);

        if (instanceContext != null) {

            instanceContext.getHandles().add(obj);
        }
    }

    /**
     * Unlike getNodeForUse, leaves the entry's state unchanged.
     */
    public IfcNode getNode(String instanceId) {

        FlowInstanceContext instanceContext = instanceMap.get(instanceId);

        return instanceContext == null ? null : instanceContext.getNode();
    }

    /**
     * The constructor arguments are not stored. The implicit Handler() constructor binds the
     * handler to the calling thread's Looper.
     */
    public static class HandlerExtension extends Handler {

        public HandlerExtension(String flowId, String instanceId) {
        }

    }

    /**
     * Hands the save to FlowPersistIntentService, with the IDs as extras and a Messenger over a
     * HandlerExtension. The argument order instanceId, flowId differs from requestSaveInstance.
     */
    public void requestSaveInstanceInBackground(String instanceId, String flowId, String assignmentId) {

        Intent intent = new Intent(SelmetorApplication.getContext(), FlowPersistIntentService.class);

        Bundle bundle = new Bundle();
        bundle.putString("flowId", flowId);
        bundle.putString("instanceId", instanceId);
        bundle.putString("assignmentId", assignmentId);

        HandlerExtension target = new HandlerExtension(flowId, instanceId);

        Messenger messenger = new Messenger(target);

        intent.putExtra("Messenger", messenger);
        intent.putExtras(bundle);

        SelmetorApplication.getContext().startService(intent);
    }

    @Override
    public void onTrimMemory() {
        clearAllInstances();
    }
}
