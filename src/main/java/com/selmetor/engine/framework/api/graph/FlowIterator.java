/*
 * Walks a Graph while recording the path as a tree of FlowEdgeNodes under a FlowRootNode. The
 * current node's EdgeData names the edge last followed, and the step reached is that edge's end
 * node. next stores submitted data in the graph's Context and on the node being left, then follows
 * an outgoing edge of the reached step. It reuses the existing child for that edge or creates one,
 * so revisiting a branch returns to the same record. previous climbs toward the root until it
 * reaches a resumable step, and moveToNode first descends to the most recently visited leaf by its
 * last-visit timestamp.
 */
package com.selmetor.engine.framework.api.graph;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcIterator;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.model.Edge;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FlowIterator implements IfcIterator {

	private IfcNode currentNode;
	private Graph graph;

	public FlowIterator(Graph model, IfcNode node) {
		graph = model;
		setCurrentNode(node);
	}

	@Override
	public Step getCurrentStep() {
		Edge currentEdge = getCurrentEdge();
		// A node without node data, such as a bare root, yields null here.
		return currentEdge == null ? null : graph.getStep(currentEdge.getEndnodeid());
	}

	@Override
	public Map<String, String> getCurrentData() {
		return getCurrentNode().getNodeData().getData();
	}

	@Override
	public boolean next(Map<String, String> data) {

		Context context = graph.getContext();
		context.updateContextData(data);

		Edge edge = getCurrentEdge();
		String endnodeid = edge.getEndnodeid();
		// The Context is updated even when this returns false. Movement stops when the reached
		// step has no id or is the flow's end step.
		return (endnodeid == null || endnodeid.length() == 0 || graph.getEndId().equals(endnodeid)) ? false
				: moveToNextEdge(endnodeid, data);
	}

	/**
	 * With one outgoing edge, that edge is taken unconditionally. With several, the first in list
	 * order whose qualifier the Context evaluates true wins; if none does, the first edge is the
	 * default. Example: for edges [a, b] where only b's qualifier holds, b is chosen; where
	 * neither holds, a is chosen. The step needs at least one outgoing edge, since edges.get(0) is
	 * read before the size is checked.
	 */
	protected boolean moveToNextEdge(String originatingNodeid, Map<String, String> data) {
		
		boolean retcode = false;

		List<String> edges = graph.getEdgesOriginatingFrom(originatingNodeid);

		if (null != edges) {
			int size = edges.size();
			String defaultEdgeId = edges.get(0);
			if (1 == size) {
				Edge edge = graph.getEdge(defaultEdgeId);
				retcode = selectNextEdge(data, edge);
			} else {
				for (String key : edges) {
					Edge e = graph.getEdge(key);
					if (evaluate(e.getQualifier())) {
						return selectNextEdge(data, e);
					}
				}

				Edge edge = graph.getEdge(defaultEdgeId);
				return selectNextEdge(data, edge);
			}
		}

		return retcode;
	}

	private boolean evaluate(String qualifier) {
		Context c = graph.getContext();
		return c.evaluateBoolean(qualifier);
	}
	
	/**
	 * Data is saved on the node being left before moving, so each record keeps what was entered at
	 * its step. A new child gets a random UUID as its tree id, the edge id as node data, and the
	 * end step's class name and resumable flag. An existing child keeps its stored data.
	 */
	public boolean selectNextEdge(Map<String, String> data, Edge edge) {

		getCurrentNode().getNodeData().setData(data);

		String id = edge.getId();
		IfcNode child = getCurrentNode().getChild(id);

		if (child == null) {
			EdgeData edgeData = new EdgeData();
			edgeData.setId(id);
			String uuid = UUID.randomUUID().toString();
			FlowEdgeNode flowEdgeNode = new FlowEdgeNode(uuid, getCurrentNode(), edgeData);
			Step step = graph.getStep(edge.getEndnodeid());
			Class<? extends Step> klass = (Class<? extends Step>) step.getClass();
			flowEdgeNode.setNodeType(klass.getCanonicalName());
			flowEdgeNode.setResumable(step.isResumable());
			setCurrentNode(flowEdgeNode);
		} else {
			setCurrentNode(child);
		}

		return true;
	}

	@Override
	public Edge getCurrentEdge() {
		
		EdgeData nodeData = getCurrentNode().getNodeData();

		return (nodeData == null) ? null : graph.getEdge(nodeData.getId());
	}


	/**
	 * Going back is refused when the current edge starts at the flow's begin step or the node is
	 * the root. After moving to the parent, a non-resumable step is skipped by recursing. Example:
	 * for the path begin→s1→s2→s3 with s2 not resumable, starting at s3 moves to the edge ending
	 * at s2, which is skipped, and stops on the edge ending at s1.
	 */
	@Override
	public boolean previous() {
		
		boolean retcode = false;

		Edge currentEdge = getCurrentEdge();
		String startnodeid = currentEdge.getStartnodeid();
		if (startnodeid == null || startnodeid.length() == 0 || graph.getStartid().equals(startnodeid) || currentNode instanceof FlowRootNode) {
			retcode = false;
		} else if (!gotoParent()) {
			retcode = false;
		} else {

			Edge edge = getCurrentEdge();
			String endnodeid = edge.getEndnodeid();
			Step step = graph.getStep(endnodeid);
			boolean resumable = step.isResumable();
			retcode = resumable ? true : previous();
		}
		return retcode;
	}

	/**
	 * On the root it returns true without moving. It returns false when the parent has no node
	 * data, and the iterator is left on that parent.
	 */
	protected boolean gotoParent() {

		boolean retcode = true;

		if (currentNode instanceof FlowRootNode) {
			retcode = true;

		} else {
			IfcNode parent = currentNode.getParent();
			setCurrentNode(parent);
			EdgeData nodeData = getCurrentNode().getNodeData();

			if (nodeData == null)
				return false;

			String id = nodeData.getId();
			Edge edge = graph.getEdge(id);
			// skip ancestors whose edge is no longer part of the graph
			if (edge == null) {
				retcode = gotoParent();
			}
		}

		return retcode;

	}

	@Override
	public IfcNode getCurrentNode() {
		return currentNode;
	}

	@Override
	public void setCurrentNode(IfcNode parent) {
		this.currentNode = parent;
	}

	/**
	 * Climbs parent links until a FlowRootNode becomes current. It returns false if a node without
	 * a parent is met first, including when starting at the root itself; the iterator then stays
	 * at the top-most node reached.
	 */
	@Override
	public boolean moveToRoot() {

		IfcNode parent;
		boolean notNull;

		do {
			parent = getCurrentNode().getParent();
			notNull = parent != null;
			if (notNull)
				setCurrentNode(parent);
		} while (!(parent instanceof FlowRootNode) && notNull);

		return notNull;
	}

	/**
	 * Only the chain from the latest leaf below the current node up through its ancestors is
	 * searched by tree node id, so records on other branches are not found. When nothing matches,
	 * the current node is unchanged.
	 */
	@Override
	public boolean moveToNode(String nodeId) {
		boolean found = false;

		IfcNode latestNode = getLatestNode(getCurrentNode());

		if (latestNode == null) {
			found = false;
		} else {

			found = latestNode.getTreeNodeId().equals(nodeId);
			if (found)
				setCurrentNode(latestNode);
			if (!found) {
				boolean notNull;
				do {
					latestNode = latestNode.getParent();
					notNull = latestNode != null;
					if (notNull) {
						found = latestNode.getTreeNodeId().equals(nodeId);
						if (found)
							setCurrentNode(latestNode);
					}
				} while (!found && notNull);
			}
		}

		return found;
	}

	/**
	 * At each level, children with empty or null data are ignored. Among the rest, the child with
	 * the latest last-visit date wins, and the method then descends into it. A child lacking a
	 * date neither replaces nor is replaced, so HashSet order decides. Example: children dated 100
	 * and 200 ms lead to the second child. The node itself is returned when no child qualifies.
	 */
	@Override
	public IfcNode getLatestNode(IfcNode node) {

		IfcNode returnNode = null;

		Set<IfcNode> children = node.getChildren();

		for (IfcNode ifcNode : children) {

			Map<String, String> data = ifcNode.getNodeData().getData();
			if (data == null || data.isEmpty())
				continue;
			if (returnNode == null)
				returnNode = ifcNode;
			else {

				Date dateR = getLastVisitDate(returnNode);
				Date dateN = getLastVisitDate(ifcNode);

				if (dateN != null && dateR != null) {
					if (dateN.after(dateR)) {
						returnNode = ifcNode;
					}
				}

			}
		}

		return returnNode == null ? node : getLatestNode(returnNode);
	}

	/**
	 * Uses the first key containing "last_vst" in map iteration order and reads its value as epoch
	 * milliseconds. It returns null when no such key exists, and a non-numeric value throws
	 * NumberFormatException.
	 */
	protected Date getLastVisitDate(IfcNode node) {

		EdgeData nodeData = node.getNodeData();

		Map<String, String> map = nodeData.getData();
		Date date = null;

		for (String key : map.keySet()) {
			boolean contains = key.contains("last_vst");

			if (contains) {
				String dateStr = map.get(key);
				date = new Date(Long.valueOf(dateStr));
				break;
			}
		}
		return date;

	}

}
