/*
 * Tree node with a type string, a parent link, children found by tree node id, and edge data
 * attached to it.
 */
package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.graph.EdgeData;

import java.util.Set;

public interface IfcNode
{
	String getNodeType();
	void setNodeType( String nodetype );

	IfcNode getParent();
	void setParent(IfcNode parentNode);

	Set<IfcNode> getChildren();
	IfcNode getChild(String treeNodeId);

	String getTreeNodeId();
	void setTreeNodeId(String treeNodeId);

	EdgeData getNodeData();
	void setNodeData(EdgeData nodeData);


}
