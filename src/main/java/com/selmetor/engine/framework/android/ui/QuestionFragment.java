package com.selmetor.engine.framework.android.ui;

import android.widget.TextView;

/**
 * Base of the steps that put a question to the user (choice, multi choice, question/answer); the
 * subclass finds qText in its layout and shows the question there.
 */
public abstract class QuestionFragment extends PhotoDecoratorStep {

	protected String question;
	/**
	 * qText stays null until the subclass finds it in its layout, so the question is kept in the
	 * field until then.
	 */
	protected TextView qText;

	/**
	 * Also updates the shown question once the view exists, since restore may set it after the
	 * fields were filled.
	 */
	public void setQuestion(String question) {
		this.question = question;
		// Before the view exists, only the field changes; the subclass shows the stored question
		// once it has found qText.
		if (qText != null) {
			qText.setText(question);
		}
	}
}
