package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.model.Element;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

import org.simpleframework.xml.Attribute;

/**
 * Base of the components of a form or feed step. The type names the component kind (the holders
 * are looked up by it) and parentId the id of the step holding it; both are kept in the XML.
 * The step and the run data are not serialized.
 */
public class FormComponent extends Element {

    @Attribute(name="type", required=false)
    private String type = "";
    @org.simpleframework.xml.Element(name="parentId", required=false)
    private String parentId;
    /**
     * The step told through notifyObservers when a setter changes the component.
     */
    transient Step formStep;
    /**
     * This is the run's map shared with the fragment, not the component's own copy;
     * FormFragmentBuilder sets it on each build. It is not read from the XML.
     */
    private transient Map<String, String> data;

    public FormComponent() {
        super();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Attaches the component to its step, or detaches it with null.
     */
    public void setParent(Step step) {
        // formStep is package-visible so subclasses in this package can notify it.
        this.formStep = step;
    }

    /**
     * The data of the running step, keyed "stepId.componentId".
     */
    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Copies the base fields; the id and the type stay this component's own.
     */
    public void copyFrom(FormComponent protoType) {
        // Only parentId is copied.
        this.parentId = protoType.parentId;
    }
}
