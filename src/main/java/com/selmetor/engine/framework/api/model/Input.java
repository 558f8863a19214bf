package com.selmetor.engine.framework.api.model;

/**
 * An input value handed to a flow or a sub flow.
 */
public class Input extends Element {

  /**
   * Carries only the id inherited from Element.
   */
  public Input() {

  }
}
