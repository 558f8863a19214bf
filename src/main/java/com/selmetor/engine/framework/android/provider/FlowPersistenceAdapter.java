/*
 * Implements the flow engine's persistence interface for one flow run. It holds the instance id,
 * flow id, assignment id and a content resolver, and passes each request to the shared
 * FlowPersistenceImpl cache along with those ids. The fields start empty, so callers must set the
 * ids, and the resolver for the node methods, before use. Until then getLastNode returns null, the
 * save methods return false and the context methods do nothing. getLastNode registers this adapter
 * with FlowPersistenceImpl, and cleanUp releases the instance using the same adapter.
 */
package com.selmetor.engine.framework.android.provider;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.IfcPersistenceAdapter;
import com.selmetor.management.library.SelmetorApplication;

public class FlowPersistenceAdapter implements IfcPersistenceAdapter{
	
	private String instanceId = "";
	private String flowId = "";
	private ContentResolver contentResolver;
	private String assignmentId = "";
	
    /**
     * Unlike saveNode, this checks nothing, so it caches the node under whatever ids are set, even
     * empty ones.
     */
    public void setCurrentNode(IfcNode ifcNode) {
		FlowPersistenceImpl.getInstance().addNodeToCache(ifcNode,instanceId,flowId);
	}

	public ContentResolver getContentResolver() {
		return contentResolver;
	}

	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Override
	public String getFlowId() {
		return flowId;
	}
	
	@Override
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	@Override
	public String getFlowContextUri(String keyName) {
	    return "";
	}

	@Override
	public IfcNode getLastNode() {
		IfcNode lastNode = null;
	    
		// Loads the stored data for this instance and flow through the resolver before asking for
		// the instance's node. It then records this adapter as a holder of the instance.
		if (!TextUtils.isEmpty(instanceId) && !TextUtils.isEmpty(flowId) && contentResolver != null) {
		    FlowPersistenceImpl instance = FlowPersistenceImpl.getInstance();
			instance.buildMapForQuexAndCase(instanceId, flowId, contentResolver);
			lastNode = instance.getNodeForUse(this.instanceId);
			instance.addReference(instanceId, this);
		} 
		return lastNode;
	}

	@Override
	public boolean saveNode(IfcNode ifcNode) {
		if (ifcNode != null && !TextUtils.isEmpty(this.getInstanceId()) && !TextUtils.isEmpty(getFlowId()) && getContentResolver() != null ) {
		    FlowPersistenceImpl.getInstance().addNodeToCache(ifcNode,instanceId,flowId);
            return true;
		} else {
			return false;
		}
	}

	@Override
	public void restoreContext(Context context) {
		if (context != null && !TextUtils.isEmpty(instanceId) && !TextUtils.isEmpty(flowId)) {
		    FlowPersistenceImpl instance = FlowPersistenceImpl.getInstance();
			// Reads through the application's content resolver rather than the field, so a context
			// can be restored even if setContentResolver was never called.
			instance.restoreContextImpl(context, instanceId, flowId,SelmetorApplication.getContext().getContentResolver());
		}  
	}

	@Override
	public boolean saveAllNodes(IfcNode ifcNode) {
		// Makes the same checks and the same cache call as saveNode.
		if (ifcNode != null && !TextUtils.isEmpty(instanceId) && !TextUtils.isEmpty(flowId) && contentResolver != null) {
		    FlowPersistenceImpl instance = FlowPersistenceImpl.getInstance();
			instance.addNodeToCache(ifcNode,instanceId,flowId);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void saveContext(Context context) {
		// Also requires an assignment id, which is passed to the background save. The context is
		// put into the cache before the background save is requested.
		if (context != null && !TextUtils.isEmpty(instanceId) && !TextUtils.isEmpty(flowId) && !TextUtils.isEmpty(getAssignmentId())) {
		  FlowPersistenceImpl.getInstance().addContextToCache(context, instanceId, flowId);
		  FlowPersistenceImpl.getInstance().requestSaveInstanceInBackground(instanceId, flowId, getAssignmentId());
		}
	}

	@Override
	public void cleanUp() {
	    // Passes this adapter so FlowPersistenceImpl can match it against the reference added in
	    // getLastNode.
	    FlowPersistenceImpl.clearInstance(this.instanceId,this);
	}

}
