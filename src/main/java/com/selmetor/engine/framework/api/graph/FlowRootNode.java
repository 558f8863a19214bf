/*
 * Marks the top of a traversal tree: a node with no parent, where the iterator's upward moves end.
 */
package com.selmetor.engine.framework.api.graph;

public class FlowRootNode extends FlowEdgeNode {
	
	public FlowRootNode( String id, EdgeData data) {
		super(id, null, data);
	}

}
