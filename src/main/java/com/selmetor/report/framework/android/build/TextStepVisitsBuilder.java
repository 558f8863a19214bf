/*
 * Visit builder for question-and-answer steps, which titles each graph with the step's question.
 */
package com.selmetor.report.framework.android.build;

import com.selmetor.engine.framework.android.model.QAStep;

public class TextStepVisitsBuilder extends InfoGraphLastVisitBuilder<QAStep>{

    @Override
    protected String getTitleFromStep(QAStep item) {
        return item.getQuestion();
    }
}
