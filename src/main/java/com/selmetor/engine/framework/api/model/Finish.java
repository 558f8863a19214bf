/*
 * Step type that Flow uses for its end element; not resumable by default.
 */
package com.selmetor.engine.framework.api.model;

public class Finish extends Step {
  public Finish() {
    super();
    this.resumable = false;
  }
}
