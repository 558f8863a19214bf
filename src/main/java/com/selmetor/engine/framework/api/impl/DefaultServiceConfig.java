/*
 * Supplies the engine's default service configuration: a flow XML input stream set by the caller,
 * a properties map, a persistence adapter that stores nothing, and the table that maps model
 * element classes to the builders that turn them into processable steps. The builder table is the
 * static IfcServiceConfig.builderMap, so every instance reads and fills the same map.
 */
package com.selmetor.engine.framework.api.impl;

import com.selmetor.engine.framework.api.IfcPersistenceAdapter;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceConfig;
import com.selmetor.engine.framework.api.construct.AnalyticsEndActionBuilder;
import com.selmetor.engine.framework.api.construct.FinishBuilder;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.LogBuilder;
import com.selmetor.engine.framework.api.construct.StartBuilder;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.AnalyticsEnd;
import com.selmetor.engine.framework.api.model.Element;
import com.selmetor.engine.framework.api.model.Finish;
import com.selmetor.engine.framework.api.model.Log;
import com.selmetor.engine.framework.api.model.Start;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class DefaultServiceConfig implements IfcServiceConfig {
  private InputStream flowInputStream;
  /**
   * Starts as an empty map, so the getter returns a map until setPropertiesMap is given null; the
   * setter keeps the caller's map itself, so later changes the caller makes are seen here.
   */
  private Map<String, Object> propertiesMap = new HashMap<>();
  /**
   * Its methods do nothing, so flows run without persisting state.
   */
  private IfcPersistenceAdapter adapter = new PersistenceAdapter();

  public DefaultServiceConfig() {
  }

  @Override
  public void setFlowInputStream(InputStream flowInputStream) {
    this.flowInputStream = flowInputStream;
  }

  @Override
  public void setPropertiesMap(Map<String, Object> propMap) {
    this.propertiesMap = propMap;
  }

  @Override
  public Map<String, Object> getPropertiesMap() {
    return propertiesMap;
  }

  @Override
  public IfcPersistenceAdapter getFlowPersistenceAdapter() {
    return adapter;
  }

  @Override
  public InputStream getFlowInputStream() {
    return flowInputStream;
  }

  @Override
  public Map<Class<? extends Element>, IfcStepBuilder<? extends IfcProcessable>> getBuilderMap() {
    // The map is filled only when it is empty, with the four built-in element kinds; if other code
    // has already put an entry there, these defaults are not added.
    if (IfcServiceConfig.builderMap.isEmpty()) {
      IfcServiceConfig.builderMap.put(Start.class, new StartBuilder());
      IfcServiceConfig.builderMap.put(Finish.class, new FinishBuilder());
      IfcServiceConfig.builderMap.put(Log.class, new LogBuilder());
      IfcServiceConfig.builderMap.put(AnalyticsEnd.class, new AnalyticsEndActionBuilder());
    }
    return IfcServiceConfig.builderMap;
  }

  /**
   * Left empty, so the graph is used as built.
   */
  @Override
  public void setupFlowMode(Graph graph) {
    // No mode-specific setup by default
  }
}
