/*
 * Declares two callbacks: saving a file to a target and supplying the current graph.
 */
package com.selmetor.engine.framework.android.editors;

import com.selmetor.engine.framework.api.graph.Graph;

public interface IfcFragmentEditorCallbacks
{
	void saveFile(String target);

	public Graph getGraph();
}
