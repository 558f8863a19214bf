package com.selmetor.engine.framework.api.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * Step that runs another flow, named by flowrefid, with optional inputs.
 */
public class Subflow extends Step {

  protected String flowrefid;

  @ElementList(name = "flowinput", required = false)
  protected List<Input> flowinputs;

  /**
   * Gets the value of the flowrefid property.
   *
   * @return possible object is {@link String }
   */
  public String getFlowrefid() {
    return flowrefid;
  }

  /**
   * Sets the value of the flowrefid property.
   *
   * @param value allowed object is {@link String }
   */
  public void setFlowrefid(String value) {
    this.flowrefid = value;
  }

  /**
   * Unlike Flow's getters, may return null when no "flowinput" list was read or set.
   */
  public List<Input> getFlowinputs() {
    return flowinputs;
  }

  public void setFlowinputs(List<Input> flowinputs) {
    this.flowinputs = flowinputs;
  }
}
