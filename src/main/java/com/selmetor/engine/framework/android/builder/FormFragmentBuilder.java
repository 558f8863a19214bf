/*
 * Assembles a FormFragment for a FormStep. buildStaticData hands over the step's components, and
 * identify sets the contextual id and direction. updateFromData gives the fragment the context and
 * one shared copy of the data map, and gives every component the same map. initialize must come
 * first, since the fill methods write into the fragment, and clear releases the references for the
 * next step.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.android.ui.FormFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a FormFragment from a FormStep. The fragment and every component get the same data map:
 * the component rows write their values into it and the fragment hands it on as the step's data.
 */
public class FormFragmentBuilder implements IfcStepBuilder<FormFragment>
{
    private Context context;
    private Map<String, String> data;
    private boolean forwardFlag;
    private FormFragment fragment;
    private FormStep step;

    @Override
    public FormFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {

        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        // The fragment receives the step's own component list, so the components set up in
        // updateFromData are the ones it shows.
        fragment.setComponents(step.getComponents());
    }

    @Override
    public void updateFromData() {
        fragment.setSelmetorContext(context);

        // One fresh copy is made, so the node's own map is left unchanged. With no data the copy
        // starts empty.
        Map<String, String> map = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
        fragment.setData(map);
        // Every component gets the very map the fragment holds, so a value written by any row is
        // part of the fragment's data. step must be set, as this loop does not check it.
        for (FormComponent c : step.getComponents()) {
            c.setData(map);
        }
    }

    @Override
    public void identify() throws MissingFlowStep, MissingContext {

        if (context == null)
            throw new MissingContext("Instantiate the context");

        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        String contextualId = context.getContextualId(step);

        fragment.setStepIdentifier(contextualId);
        fragment.setForward(forwardFlag);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setStep(Step step) {
        // The cast throws ClassCastException when the step is not a FormStep.
        this.step = (FormStep) step;
    }

    @Override
    public void initialize() {
        fragment = new FormFragment();
    }

    @Override
    public void setData(Map<String, String> nodeData) {
        this.data = nodeData;
    }

    @Override
    public void clear() {
        this.context = null;
        this.data = null;
        this.fragment = null;
        this.step = null;
    }

    @Override
    public void setForward(boolean forward) {
        this.forwardFlag = forward;
    }
}
