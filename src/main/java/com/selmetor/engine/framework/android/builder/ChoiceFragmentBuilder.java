/*
 * Assembles a ChoiceFragment for one ChoiceStep through the IfcStepBuilder sequence. initialize
 * creates the fragment, and the setters keep the step, context, data map and direction.
 * buildStaticData, identify and updateFromData then fill the fragment before getResult hands it
 * out. Every fill method writes into fragment, so initialize must run before them. clear drops the
 * references so the builder can serve the next step.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.android.ui.ChoiceFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a ChoiceFragment from a ChoiceStep and restores the earlier selection from the data map
 * ("<contextualId>.selection").
 */
public class ChoiceFragmentBuilder implements IfcStepBuilder<ChoiceFragment>
{
    private Context context;
    private Map<String, String> data;
    private boolean forwardFlag;
    private ChoiceFragment fragment;
    private ChoiceStep step;

    @Override
    public ChoiceFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {

        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        fragment.setQuestion(step.getQuestion());
        fragment.setOptions(step.getChoices());
        fragment.setPhotoPath(step.getPhotoPath());
        fragment.setLayoutStyle(step.getLayoutStyle());
    }

    @Override
    public void identify() throws MissingFlowStep, MissingContext {

        if (context == null)
            throw new MissingContext("Instantiate the context");

        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        // The contextual id, not the step's own id, is what the stored keys are prefixed with, so
        // updateFromData derives the same id to find the selection.
        String contextualId = context.getContextualId(step);

        fragment.setStepIdentifier(contextualId);
        fragment.setForward(forwardFlag);
    }

    @Override
    public void updateFromData() {
        if ( data != null ) {
            // No MissingContext or MissingFlowStep check is made here, so context and step must
            // already be set; identify is where those are checked.
            String contextualId = context.getContextualId(step);
            String selection = data.get(contextualId + ".selection");

            // Nothing stored leaves the fragment's selection untouched.
            if (selection == null || selection.length() == 0)
                return;

            // Only one stored value is read, so the fragment always receives a one-element list: a
            // stored "opt2" becomes [opt2].
            List<String> selectionIds = new ArrayList<>();
            selectionIds.add(selection);
            fragment.setSelectionId(selectionIds);
        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setStep(Step step) {
        // The cast throws ClassCastException when the step is not a ChoiceStep.
        this.step = (ChoiceStep) step;
    }

    @Override
    public void initialize() {
        fragment = new ChoiceFragment();
    }

    @Override
    public void setData(Map<String, String> nodeData) {
        this.data = nodeData;
    }

    @Override
    public void clear() {
        // forwardFlag is not reset here and keeps its last value until setForward is called again.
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
