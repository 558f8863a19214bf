/*
 * Base step type for flow models. Simple XML serializes it with an optional resumable element and
 * an optional type attribute, and IfcStepObserver instances can observe it. Subclasses set
 * resumable in their constructors and call notifyObservers when a change should be reported, as
 * Log.setText does.
 */
package com.selmetor.engine.framework.api.model;

import com.selmetor.engine.framework.api.IfcObservable;
import com.selmetor.engine.framework.api.IfcStepObserver;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

@Namespace(reference = "model.api.framework.engine.selmetor.com")
public class Step extends Element implements IfcObservable<IfcStepObserver> {

  public static final String KEY_TOTAL_TIME = "ttl_time";
  public static final String KEY_LAST_VISIT_ON = "last_vst";
  public static final String KEY_LAST_EXIT_ON = "last_ext";
  @org.simpleframework.xml.Element(name = "resumable", required = false)
  protected boolean resumable = true;
  @Attribute(name = "type", required = false)
  private String type = "";
  /**
   * Created on the first attach and marked transient, so Java serialization skips it; null means
   * no observers.
   */
  protected transient ArrayList<IfcStepObserver> stepObservers;

  public Step() {

  }

  /**
   * @return true or false
   */
  public boolean isResumable() {
    return this.resumable;
  }

  public void setResumable(boolean value) {
    this.resumable = value;
  }

  /**
   * Gets the value of the type property.
   *
   * @return possible object is {@link String }
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the value of the type property.
   *
   * @param type allowed object is {@link String }
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * The display text is the type string, which is empty unless it has been set.
   */
  public String getDisplayContent() {
    return type;
  }

  @Override
  public void attach(IfcStepObserver observer) {
    if (this.stepObservers == null) {
      this.stepObservers = new ArrayList<IfcStepObserver>();
    }
    // Duplicates are kept, so an observer attached twice is notified twice and needs two detach
    // calls.
    this.stepObservers.add(observer);
  }

  @Override
  public void detach(IfcStepObserver observer) {
    if (this.stepObservers != null) {
      this.stepObservers.remove(observer);
    }
  }

  public void notifyObservers() {
    if (this.stepObservers != null) {
      // Observers are called on the calling thread in the order they were attached.
      for (IfcStepObserver observer : this.stepObservers) {
        observer.modifiedStep(this);
      }
    }
  }
}
