/*
 * Implements the persistence adapter with no storage: saves and restores do nothing, getters
 * return null, and setters discard their values.
 */
package com.selmetor.engine.framework.api.impl;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcNode;
import com.selmetor.engine.framework.api.IfcPersistenceAdapter;

public final class PersistenceAdapter implements IfcPersistenceAdapter {

  public <T> void setPersistenceAdaptee(T adaptee) {
    // No adaptee to set necessarily
  }


  @Override
  public boolean saveNode(IfcNode node) {
    // Reports success although nothing is stored.
    return true;
  }

  @Override
  public void saveContext(Context context) {

  }

  @Override
  public boolean saveAllNodes(IfcNode node) {
    // Unlike saveNode, this reports failure.
    return false;
  }

  @Override
  public void restoreContext(Context context) {

  }

  @Override
  public IfcNode getLastNode() {
    return null;
  }

  @Override
  public String getFlowContextUri(String contextVariableKey) {
    return null;
  }

  @Override
  public String getInstanceId() {
    return null;
  }

  @Override
  public void setInstanceId(String instanceId) {
  }

  @Override
  public String getFlowId() {
    return null;
  }

  @Override
  public void setFlowId(String flowId) {

  }

  @Override
  public void cleanUp() {

  }
}
