package com.selmetor.engine.framework.android.provider;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import java.util.HashSet;
import java.util.Set;

/**
 * One cached flow run in FlowPersistenceImpl: the current node of the instance's graph and its
 * context. state is 0 when new, 1 while in use and 2 once marked old; handles are the adapters
 * that still hold the entry.
 */
public class FlowInstanceContext {
	private String flowId;
	private String instanceId;
	private IfcNode node;
	private Context context;
	/**
	 * Plain ints 0, 1 and 2 with no constants; a new entry starts at 0.
	 */
	private int state = 0;
	/**
	 * The set is final and handed out by reference. Callers add and remove handles directly, and
	 * adding the same handle twice counts once.
	 */
	private final Set<Object> handles = new HashSet<Object>();

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public IfcNode getNode() {
		return node;
	}

	public void setNode(IfcNode node) {
		this.node = node;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Set<Object> getHandles() {
		return handles;
	}
}
