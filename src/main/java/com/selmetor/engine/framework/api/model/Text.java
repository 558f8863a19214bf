package com.selmetor.engine.framework.api.model;

/**
 * A text entry with an id, such as one option of a choice step: {@code <choice id="..">Yes</choice>}.
 */
public class Text extends Element {

  /**
   * required = false: an element without text content leaves value null instead of failing the
   * read.
   */
  @org.simpleframework.xml.Text(required = false)
  protected String value;
  /**
   * The step holding this text; not written to XML, the step sets it again after reading.
   */
  private transient Step parent;

  public Text() {

  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setParent(Step parent) {
    this.parent = parent;
  }
}
