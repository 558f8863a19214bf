/*
 * Represents one visit in a tree of traversal records. Each node keeps the graph edge it followed
 * (the id inside its EdgeData), a set of children, and a link to its parent. Passing a parent to
 * the constructor, or calling setParent, also registers the node in that parent's child set, which
 * keeps downward and upward links consistent. equals is not overridden here, so the child sets
 * compare nodes by identity.
 */
package com.selmetor.engine.framework.api.graph;

import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.model.Element;

import java.util.HashSet;
import java.util.Set;

public class FlowEdgeNode implements IfcNode {

	/**
	 * Marked transient, so Java serialization skips the element.
	 */
	private transient Element element;
	private String id = "";
	private String nodeType = "";
	private HashSet<IfcNode> children = new HashSet<>();
	private boolean restorable = true;
	private EdgeData data;
	private IfcNode parent;

	public FlowEdgeNode(String elementId, IfcNode parentNode, EdgeData nodeData) {
		super();
		id = elementId;
		data = nodeData;
		if (parentNode != null) {
			parent = parentNode;
			parent.getChildren().add(this);
		}
	}

	/**
	 * Matches children by the edge id in their node data, not by tree node id, and returns null
	 * when none matches; with unique edge ids, this finds the record of an already-followed
	 * branch.
	 */
	@Override
	public IfcNode getChild(String nodeId) {
		for (IfcNode node : children) {
			String edgeId = node.getNodeData().getId();
			if (edgeId.equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public String getTreeNodeId() {
		return id;
	}

	@Override
	public void setTreeNodeId(String elementid) {
		this.id = elementid;
	}

	@Override
	public void setNodeData(EdgeData d) {
		this.data = d;
	}

	@Override
	public EdgeData getNodeData() {
		return data;
	}

	public boolean isResumable() {
		return restorable;
	}

	public void setResumable(boolean resumable) {
		this.restorable = resumable;
	}

	@Override
	public Set<IfcNode> getChildren() {
		return children;
	}

	@Override
	public IfcNode getParent() {
		return parent;
	}

	/**
	 * Moves the node: it is first removed from the old parent's child set, then added to the new
	 * one. The new parent must be non-null because its children are read.
	 */
	@Override
	public void setParent(IfcNode parent) {
		if (this.parent != null) {
			this.parent.getChildren().remove(this);
		}
		this.parent = parent;
		this.parent.getChildren().add(this);
	}
	
	@Override
	public String getNodeType() {
		return nodeType;
	}

	@Override
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

}
