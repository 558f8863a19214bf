/*
 * Assembles a FeedFragment for one FeedStep. buildStaticData copies the sub-components, data
 * string and item action, identify sets the contextual id and direction, and updateFromData hands
 * over the context and a data map. initialize must come first, since every fill method writes into
 * the fragment, and clear drops the references afterwards.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.model.FeedStep;
import com.selmetor.engine.framework.android.ui.FeedFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a FeedFragment from a FeedStep; the fragment shares one data map with the components it
 * repeats, so it always gets one.
 */
public class FeedFragmentBuilder implements IfcStepBuilder<FeedFragment>
{
    private Context context;
    private Map<String, String> data;
    private boolean forwardFlag;
    private FeedFragment fragment;
    private FeedStep step;

    @Override
    public FeedFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {

        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        fragment.setGridSubComponents(step.getSubComponents());
        fragment.setDataString(step.getDataString());
        fragment.setFeedItemAction(step.getFeedItemAction());
    }

    @Override
    public void updateFromData() {
        // The context is passed as it stands, even when null; only identify checks it.
        fragment.setSelmetorContext(context);
        // The fragment gets a copy, so its edits do not touch the node's map. With no data an
        // empty map is used instead, so the fragment never receives null.
        fragment.setData(data == null ? new HashMap<String, String>() : new HashMap<String, String>(data));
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
        // The cast throws ClassCastException when the step is not a FeedStep.
        this.step = (FeedStep) step;
    }

    @Override
    public void initialize() {
        fragment = new FeedFragment();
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
