package com.selmetor.engine.framework.api.model;

import org.simpleframework.xml.Attribute;

/**
 * Base of the flow model (flow, steps, connectors, choices): an element identified by the XML
 * attribute "id". The id is optional in XML because a flow gets its id after it is read.
 */
public class Element {

  /**
   * required = false makes the XML reader accept an element without an id instead of failing; id
   * then stays null.
   */
  @Attribute(name = "id", required = false)
  protected String id;

  public Element() {

  }

  /**
   * Gets the value of the id property.
   *
   * @return possible object is {@link String }
   */
  public String getId() {
    return id;
  }

  /**
   * Sets the value of the id property; observers are not notified.
   *
   * @param value allowed object is {@link String }
   */
  public void setId(String value) {
    this.id = value;
  }
}
