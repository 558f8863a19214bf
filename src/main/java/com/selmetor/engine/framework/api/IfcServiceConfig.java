/*
 * Configuration for a flow service. It sets up a Graph's flow mode, supplies a persistence adapter
 * and the flow definition stream, maps element classes to the step builder for each, and holds a
 * string-keyed property map.
 */
package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Element;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public interface IfcServiceConfig {

	/**
	 * Fields declared in an interface are implicitly public static final, so this single HashMap
	 * is shared by every implementation. Its reference cannot be reassigned, but entries can still
	 * be added or removed.
	 */
	public Map<Class<? extends Element>, IfcStepBuilder<? extends IfcProcessable>> builderMap = new HashMap<Class<? extends Element>, IfcStepBuilder<? extends IfcProcessable>>();

	public void setupFlowMode(Graph handler);

	public IfcPersistenceAdapter getFlowPersistenceAdapter();
	public void setFlowInputStream(InputStream inpputStream);
	public InputStream getFlowInputStream();
	public Map<Class<? extends Element>, IfcStepBuilder<? extends IfcProcessable>> getBuilderMap();

	public void setPropertiesMap(Map<String, Object> properties);
	public Map<String, Object> getPropertiesMap();


}
