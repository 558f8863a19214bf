package com.selmetor.engine.framework.api.model;

import org.simpleframework.xml.Namespace;

/**
 * Connector between two steps, identified by node ids.
 */
@Namespace(reference = "model.api.framework.engine.selmetor.com")
public class Edge extends Element {

  /**
   * startnodeid and endnodeid are required in XML; reading fails if either is absent.
   */
  @org.simpleframework.xml.Element(name = "startnodeid")
  protected String startnodeid;
  @org.simpleframework.xml.Element(name = "endnodeid")
  protected String endnodeid;
  /**
   * Optional; stays null when the element is missing from the XML.
   */
  @org.simpleframework.xml.Element(required = false, name = "qualifier")
  protected String qualifier;

  /**
   * Gets the value of the startnodeid property.
   *
   * @return possible object is {@link String }
   */
  public String getStartnodeid() {
    return startnodeid;
  }

  /**
   * Sets the value of the startnodeid property.
   *
   * @param value allowed object is {@link String }
   */
  public void setStartnodeid(String value) {
    this.startnodeid = value;
  }

  /**
   * Gets the value of the endnodeid property.
   *
   * @return possible object is {@link String }
   */
  public String getEndnodeid() {
    return endnodeid;
  }

  /**
   * Sets the value of the endnodeid property.
   *
   * @param value allowed object is {@link String }
   */
  public void setEndnodeid(String value) {
    this.endnodeid = value;
  }

  /**
   * Gets the value of the qualifier property.
   *
   * @return possible object is {@link String }
   */
  public String getQualifier() {
    return qualifier;
  }

  /**
   * Sets the value of the qualifier property.
   *
   * @param value allowed object is {@link String }
   */
  public void setQualifier(String value) {
    this.qualifier = value;
  }

}
