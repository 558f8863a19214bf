/*
 * Non-resumable step that is serialized under the XML element name analyticsend.
 */
package com.selmetor.engine.framework.api.model;

import org.simpleframework.xml.Root;

@Root(name = "analyticsend")
public class AnalyticsEnd extends Step {

  public AnalyticsEnd() {
    super();
    this.resumable = false;
  }

}
