package com.selmetor.engine.framework.api.model;

import org.simpleframework.xml.Namespace;

/**
 * Step that carries a required "text" element; not resumable.
 */
@Namespace(reference = "model.api.framework.engine.selmetor.com")
public class Log extends Step {

  @org.simpleframework.xml.Element(name = "text")
  private String text;

  public Log() {
    super();
    this.resumable = false;
  }

  /**
   * Gets the value of the text property.
   *
   * @return possible object is {@link String }
   */
  public String getText() {
    return text;
  }

  /**
   * Sets the value of the text property.
   *
   * @param value allowed object is {@link String }
   */
  public void setText(String value) {
    // Observers are notified only after the new value is stored, so they see the updated text.
    this.text = value;
    notifyObservers();
  }

}
