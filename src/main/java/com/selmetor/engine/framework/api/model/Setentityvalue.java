package com.selmetor.engine.framework.api.model;

/**
 * Step that assigns value to the entity named by entityid; neither field has an XML mapping.
 */
public class Setentityvalue extends Step {

  protected String entityid;
  protected String value;

  /**
   * Gets the value of the entityid property.
   *
   * @return possible object is {@link String }
   */
  public String getEntityid() {
    return entityid;
  }

  /**
   * Sets the value of the entityid property.
   *
   * @param value allowed object is {@link String }
   */
  public void setEntityid(String value) {
    this.entityid = value;
  }

  /**
   * Gets the value of the value property.
   *
   * @return possible object is {@link String }
   */
  public String getValue() {
    return value;
  }

  /**
   * Sets the value of the value property.
   *
   * @param value allowed object is {@link String }
   */
  public void setValue(String value) {
    this.value = value;
  }

}
