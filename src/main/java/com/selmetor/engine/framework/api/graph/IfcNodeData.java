/*
 * Declares an id plus a string-to-string data map, as EdgeData implements for traversal tree
 * nodes.
 */
package com.selmetor.engine.framework.api.graph;

import java.util.Map;

public interface IfcNodeData {

	void setId(String nodeid);
	String getId();

	void setData(Map<String, String> d);
	Map<String, String> getData();
	
}
