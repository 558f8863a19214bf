/*
 * Step type that Flow uses for its begin element; it keeps Step's default resumable value of true.
 */
package com.selmetor.engine.framework.api.model;

public class Start extends Step {

  /**
   * Constructor.
   */
  public Start() {
    super();
  }

}
