package com.selmetor.engine.framework.api.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Root of a flow document. strict = false lets reading skip XML content that has no mapped field.
 */
@Namespace(prefix = "fb", reference = "model.api.framework.engine.selmetor.com")
@Root(strict = false)
public class Flow extends Element {

  /**
   * Always read as a Start, whatever Step subtype the field holds.
   */
  @org.simpleframework.xml.Element(type = Start.class)
  @Namespace(reference = "model.api.framework.engine.selmetor.com")
  protected Step begin;
  /**
   * Always read as a Finish.
   */
  @org.simpleframework.xml.Element(type = Finish.class)
  @Namespace(reference = "model.api.framework.engine.selmetor.com")
  protected Step end;
  @Attribute(name = "schemaLocation", required = false)
  private String schemaLocation;
  @Attribute(name = "xsi", required = false)
  private String xsi;
  @Namespace(reference = "model.api.framework.engine.selmetor.com")
  private List<Input> flowin;
  @Namespace(reference = "model.api.framework.engine.selmetor.com")
  private List<Output> flowout;
  /**
   * Steps appear inline as repeated "step" elements and may be absent.
   */
  @ElementList(entry = "step", type = Step.class, inline = true, required = false)
  private List<Step> step;
  /**
   * Connectors are inline and required, so a document without any "connector" element fails to
   * read.
   */
  @ElementList(entry = "connector", type = Edge.class, inline = true)
  private List<Edge> connector;

  /**
   * @return possible object is {@link Input }
   */
  public List<Input> getFlowin() {
    // The list getters create an empty list on first call, so they never return null and callers
    // may add to the result.
    if (flowin == null) {
      flowin = new ArrayList<>();
    }
    return this.flowin;
  }

  /**
   * @return possible object is {@link Output }
   */
  public List<Output> getFlowout() {
    if (flowout == null) {
      flowout = new ArrayList<>();
    }
    return this.flowout;
  }

  /**
   * Gets the value of the begin property.
   *
   * @return possible object is {@link Step }
   */
  public Step getBegin() {
    return begin;
  }

  /**
   * Sets the value of the begin property.
   *
   * @param value allowed object is {@link Step }
   */
  public void setBegin(Step value) {
    this.begin = value;
  }

  /**
   * @return possible object is {@link Step }
   */
  public List<Step> getStep() {
    if (step == null) {
      this.step = new ArrayList<>();
    }
    return step;
  }

  /**
   * Gets the value of the end property.
   *
   * @return possible object is {@link Step }
   */
  public Step getEnd() {
    return end;
  }

  /**
   * Sets the value of the end property.
   *
   * @param value allowed object is {@link Step }
   */
  public void setEnd(Step value) {
    this.end = value;
  }

  /**
   * @return possible object is {@link Edge }
   */
  public List<Edge> getConnector() {
    if (connector == null) {
      connector = new ArrayList<>();
    }
    return this.connector;
  }

  /**
   * Gets the value of the schemaLocation property.
   *
   * @return possible object is {@link String }
   */
  public String getSchemaLocation() {
    return schemaLocation;
  }

  /**
   * Sets the value of the schemaLocation property.
   *
   * @param value allowed object is {@link String }
   */
  public void setSchemaLocation(String value) {
    schemaLocation = value;
  }

  /**
   * Gets the value of the xsi property.
   *
   * @return possible object is {@link String }
   */
  public String getXsi() {
    return xsi;
  }

  /**
   * Sets the value of the xsi property.
   *
   * @param value allowed object is {@link String }
   */
  public void setXsi(String value) {
    xsi = value;
  }

  /**
   * The setters keep the given list itself; passing null is fine because the getter then creates a
   * new empty list.
   */
  public void setFlowin(List<Input> flowin) {
    this.flowin = flowin;
  }

  public void setFlowout(List<Output> flowout) {
    this.flowout = flowout;
  }

  public void setConnector(List<Edge> connector) {
    this.connector = connector;
  }

  public void setStep(List<Step> step) {
    this.step = step;
  }
}
