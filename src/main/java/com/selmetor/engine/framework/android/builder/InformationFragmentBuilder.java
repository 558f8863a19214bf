/*
 * Builds an InformationFragment for an information step. initialize creates the fragment, and
 * buildStaticData copies the header, text, subheader, photo path and layout style from the step.
 * identify stamps the fragment with the context's id for the step and the forward flag, and
 * updateFromData adds visit and time values from the node data map. Data keys are the contextual
 * id joined to a suffix with a dot. clear drops the context, data, fragment and step so the
 * builder can be reused.
 */
package com.selmetor.engine.framework.android.builder;

import android.text.TextUtils;

import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.ui.InformationFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Date;
import java.util.Map;

public class InformationFragmentBuilder implements IfcStepBuilder<InformationFragment>
{
    private Context context;
    private Map<String, String> data;
    /**
     * Passed to the fragment in identify; clear leaves it as it is, so a reused builder keeps the
     * last value until setForward is called again.
     */
    private boolean forwardFlag;
    private InformationFragment fragment;
    private InformationStep step;

    @Override
    public InformationFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {

        // initialize must already have run, since every setter below writes into the fragment it
        // creates.
        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        fragment.setHeader(step.getHeader());
        fragment.setText(step.getText());
        fragment.setSubHeader(step.getSubheader());
        fragment.setPhotoPath(step.getPhotoPath());
        fragment.setLayoutStyle(step.getLayoutStyle());
    }

    @Override
    public void updateFromData() throws MissingContext {

        if ( data != null ) {

            String val;

            // The same contextual id that identify sets on the fragment prefixes each key, so with
            // an id of s1 the first lookup is s1.last_vst.
            String contextualId = context.getContextualId(step);

            val = getValueFromData(contextualId, "last_vst");
            // Values are epoch milliseconds as decimal text; a missing or empty value leaves the
            // fragment field unset, while non-numeric text makes Long.valueOf throw
            // NumberFormatException.
            if ( !TextUtils.isEmpty(val) )
                fragment.setLastVisitOn(new Date(Long.valueOf(val)));

            val = getValueFromData(contextualId, "last_ext");
            if ( !TextUtils.isEmpty(val) )
                fragment.setLastExitOn(new Date(Long.valueOf(val)));

            val = getValueFromData(contextualId, "ttl_time");
            if ( !TextUtils.isEmpty(val) )
                fragment.setCumulativeTime(Long.valueOf(val));
        }
    }

    protected String getValueFromData(String contextualId, String key) {
        String fullKey = contextualId + "." + key;
        return data.get(fullKey);
    }

    protected String getValueFromContext(String contextualId, String key) {
        String fullKey = contextualId + "." + key;
        // The key is wrapped as an expression, so s1.note becomes ${s1.note}, and the context
        // resolves it rather than the local data map.
        String expression = expressKey(fullKey);
        return context.getData(expression);
    }

    public String expressKey(String key) {
        return "${" + key + "}";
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
        this.step = (InformationStep) step;
    }

    @Override
    public void initialize() {
        fragment = new InformationFragment();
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
