/*
 * Assembles a ConfirmFragment for one ConfirmStep in the IfcStepBuilder sequence. buildStaticData
 * copies the step's texts, photo and layout style, and identify sets the contextual id and
 * direction. updateFromData restores the visit timing from the run's data map. The fill methods
 * all write into the fragment, so initialize must come first, and clear releases everything for
 * the next step.
 */
package com.selmetor.engine.framework.android.builder;

import android.text.TextUtils;

import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.android.ui.ConfirmFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Date;
import java.util.Map;

/**
 * Builds the ConfirmFragment of a ConfirmStep: its texts and photo, and the visit times from the
 * data map.
 */
public class ConfirmFragmentBuilder implements IfcStepBuilder<ConfirmFragment>
{
    private Context context;
    private Map<String, String> data;
    private boolean forwardFlag;
    private ConfirmFragment fragment;
    private ConfirmStep step;

    @Override
    public ConfirmFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {

        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        fragment.setEndNote(step.getNote());
        fragment.setEndConfirmation(step.getConfirmation());
        fragment.setNext(step.getNextText());
        fragment.setPrevious(step.getPreviousText());
        fragment.setPhotoPath(step.getPhotoPath());
        fragment.setLayoutStyle(step.getLayoutStyle());
    }

    @Override
    public void updateFromData() throws MissingContext {

        if ( data != null ) {

            String val;
            // Each timing value sits under the contextual id plus a suffix: with contextual id X,
            // the last visit is read from "X.last_vst". Context and step must already be set, as
            // nothing is checked here.
            String contextualId = context.getContextualId(step);

            // Times are kept as epoch milliseconds in text: a stored "1000" becomes a Date one
            // second after the epoch. Text that is not a number makes Long.valueOf throw
            // NumberFormatException.
            val = data.get(contextualId + ".last_vst");
            // A missing or empty entry is skipped and leaves the fragment's own value unchanged.
            if ( !TextUtils.isEmpty(val) )
                fragment.setLastVisitOn(new Date(Long.valueOf(val)));

            val = data.get(contextualId + ".last_ext");
            if ( !TextUtils.isEmpty(val) )
                fragment.setLastExitOn(new Date(Long.valueOf(val)));

            // The cumulative time is passed on as a plain long and is not turned into a Date.
            val = data.get(contextualId + ".ttl_time");
            if ( !TextUtils.isEmpty(val) )
                fragment.setCumulativeTime(Long.valueOf(val));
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
        // The cast throws ClassCastException when the step is not a ConfirmStep.
        this.step = (ConfirmStep) step;
    }

    @Override
    public void initialize() {
        fragment = new ConfirmFragment();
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
