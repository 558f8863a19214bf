/*
 * Navigation over a tree of nodes: move forward using subpath data, move back, jump to a step by
 * its identification or to the root, and read the current node, edge, step and data map.
 */
package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.model.Edge;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

public interface IfcIterator {

	public static final String KEY_LAST_VISIT_ON = "last_vst";
	public static final String KEY_LAST_EXIT_ON = "last_ext";

	IfcNode getLatestNode(IfcNode curNode);

	boolean next(Map<String,String> subpath);

	boolean previous();

	boolean moveToNode(String stepIdentification);

	boolean moveToRoot();

	IfcNode getCurrentNode();

	void setCurrentNode(IfcNode node);

	Edge getCurrentEdge();

	Step getCurrentStep();

	Map<String, String> getCurrentData();

}
