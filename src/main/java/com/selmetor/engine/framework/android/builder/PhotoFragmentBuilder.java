/*
 * Builds a PhotoFragment for a photo step. initialize creates the fragment, and buildStaticData
 * copies the step's note and subject. identify sets the context's id for the step and the forward
 * flag, and updateFromData sets the photo path and caption texts from the node data map.
 * initialize has to run before the other build steps, as they write into the fragment it creates.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.ui.PhotoFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

public class PhotoFragmentBuilder implements IfcStepBuilder<PhotoFragment> {


    private Context context;
    private Map<String, String> data;
    private boolean forwardFlag;
    private PhotoFragment fragment;
    private PhotoStep step;

    @Override
    public PhotoFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {
        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        fragment.setNote(step.getNote());
        fragment.setSubject(step.getSubject());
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
    public void initialize() {
        fragment = new PhotoFragment();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setData(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public void setStep(Step step) {
        // A step of any other type makes this cast throw ClassCastException.
        this.step = (PhotoStep)step;
    }

    @Override
    public void updateFromData() throws MissingContext {
        if ( data != null ){

            String contextualId = context.getContextualId(step);

            // Keys are contextualId.suffix, for example p1.photoPath; a missing key yields null,
            // and that null is passed to the fragment setter as it is.
            String path = getValueFromData(contextualId, "photoPath");
            String captionHeader = getValueFromData(contextualId, "caption_header");
            String captionDetails = getValueFromData(contextualId, "caption_details");

            fragment.setPhotoPath(path);
            fragment.setCaptionHeader(captionHeader);
            fragment.setCaptionDetails(captionDetails);
        }
    }

    /**
     * Within this class it is called only after updateFromData has checked that data is not null.
     */
    protected String getValueFromData(String contextualId, String key) {
        String fullKey = contextualId + "." + key;
        return data.get(fullKey);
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
