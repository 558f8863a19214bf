/*
 * Holds the id of a graph edge and a string map of data for one node of a traversal tree. Because
 * setData ignores null, getData never returns null.
 */
package com.selmetor.engine.framework.api.graph;

import java.util.HashMap;
import java.util.Map;

public class EdgeData implements IfcNodeData {

	private String edgeid = "";
	private Map<String, String> data = new HashMap<>();
	
	
	@Override
	public void setId(String id) {
		edgeid = id;
	}

	@Override
	public String getId() {
		return edgeid;
	}

	@Override
	public void setData(Map<String, String> d) {
		if(d != null)data = d;
	}

	@Override
	public Map<String, String> getData() {
		return data;
	}
	
}
