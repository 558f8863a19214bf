/*
 * Builds a MultiChoiceFragment for a multiple-choice step. initialize creates the fragment, and
 * buildStaticData copies the question, choices, photo path and layout style from the step.
 * identify sets the context's id for the step and the forward flag, and updateFromData restores
 * earlier selections from the node data map. The other build steps expect initialize to have run
 * first, because they write into the fragment it creates.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.model.MultiChoiceStep;
import com.selmetor.engine.framework.android.ui.MultiChoiceFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiChoiceFragmentBuilder implements IfcStepBuilder<MultiChoiceFragment>
{
    private Context context;

    private Map<String, String> data;
    private boolean forwardFlag;
    private MultiChoiceFragment fragment;
    private MultiChoiceStep step;

    @Override
    public MultiChoiceFragment getResult() {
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

        String contextualId = context.getContextualId(step);

        fragment.setStepIdentifier(contextualId);
        fragment.setForward(forwardFlag);
    }

    public String expressKey(String key) {
        return "${" + key + "}";
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setStep(Step step) {
        // A step of any other type makes this cast throw ClassCastException.
        this.step = (MultiChoiceStep) step;
    }

    @Override
    public void initialize() {
        fragment = new MultiChoiceFragment();
    }

    @Override
    public void updateFromData() {
        if ( data != null ){

            String val;
            String tmpVal;

            String contextualId = context.getContextualId(step);
            // With a contextual id of q1, selections are read from q1.selection.0, q1.selection.1
            // and onward.
            String key = contextualId + ".selection";

            List<String> selectionIds = new ArrayList<>();

            int size = data.size();
            int i = 0;

            // selections are stored under consecutive indexes: <key>.0, <key>.1, ...
            tmpVal = data.get(key + "." + i);

            // Reading stops at the first missing index, so with entries at .0, .1 and .3 only the
            // first two are taken; the i <= size check also caps the loop by the map's size.
            while ( tmpVal != null && i <= size) {

                val = tmpVal;
                selectionIds.add(val);
                tmpVal = data.get(key + "." + ++i);
            }

            // With no selection stored, setSelectionId is not called at all.
            if (selectionIds == null || selectionIds.size() == 0)
                return;

            fragment.setSelectionId(selectionIds);
        }
    }

    @Override
    public void setData(Map<String, String> nodeData) {
        this.data = nodeData;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public void clear() {
        // forwardFlag is not reset, so a reused builder keeps the last value until setForward is
        // called again.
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
