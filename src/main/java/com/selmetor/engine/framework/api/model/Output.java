package com.selmetor.engine.framework.api.model;

/**
 * An output value produced by a flow.
 */
public class Output extends Element {

  /**
   * Carries only the id inherited from Element.
   */
  public Output() {

  }
}
