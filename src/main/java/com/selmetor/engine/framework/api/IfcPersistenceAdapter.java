/*
 * Storage for a flow run: it saves and restores a Context, saves nodes, returns the last node, and
 * holds the flow and instance ids.
 */
package com.selmetor.engine.framework.api;

public interface IfcPersistenceAdapter {

	void saveContext(Context context);

	void restoreContext(Context context);

	void cleanUp();

	IfcNode getLastNode();

	boolean saveAllNodes(IfcNode latestNode);

	boolean saveNode(IfcNode curNode);

	String getFlowId();

	void setFlowId(String flowId);

	String getInstanceId();

	void setInstanceId(String instanceId);

	String getFlowContextUri(String flowId);

}
