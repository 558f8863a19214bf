/*
 * Builds a QuestionAnswerFragment for a question step. initialize creates the fragment, and
 * buildStaticData copies the question, photo path and layout style from the step. identify sets
 * the context's id for the step and the forward flag, and updateFromData restores a stored answer
 * from the node data map. initialize has to run before the other build steps, which write into the
 * fragment it creates.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.android.ui.QuestionAnswerFragment;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

public class QuestionAnswerFragmentBuilder implements IfcStepBuilder<QuestionAnswerFragment> {

    private Context context;
    private Map<String, String> data;
    private boolean forwardFlag;

    private QuestionAnswerFragment fragment;
    private QAStep step;

    @Override
    public QuestionAnswerFragment getResult() {
        return fragment;
    }

    @Override
    public void buildStaticData() throws MissingFlowStep {
        if (step == null)
            throw new MissingFlowStep("You need to set the step");

        fragment.setQuestion(step.getQuestion());
        fragment.setPhotoPath(step.getPhotoPath());
        fragment.setLayoutStyle(step.getLayoutStyle());
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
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
        fragment = new QuestionAnswerFragment();
    }

    @Override
    public void updateFromData() {
        if ( data != null ) {

            String answer;
            String contextualId = context.getContextualId(step);
            String key = getKey(contextualId);

            answer =data.get(key);

            // A missing or empty answer leaves the fragment's answer untouched, so only non-empty
            // text is set.
            if ( answer != null && answer.length() != 0 ) {

                fragment.setAnswer(answer);
            }
        }
    }

    /**
     * For a contextual id of q1 this returns q1.answer, the single key updateFromData reads.
     */
    public String getKey(String contextualId) {
        String key = contextualId + "." + "answer";
        return key;
    }

    @Override
    public void setStep(Step step) {
        // A step of any other type makes this cast throw ClassCastException.
        this.step = (QAStep)step;
    }

    @Override
    public void setData(Map<String, String> data) {
        this.data = data;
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
