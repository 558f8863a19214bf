/*
 * Titles a confirmation step's last-visit chart with its note and confirmation on separate lines.
 */
package com.selmetor.report.framework.android.build;

import com.selmetor.engine.framework.android.model.ConfirmStep;

public class EndLastVisitsBuilder extends
		InfoGraphLastVisitBuilder<ConfirmStep> {

	@Override
	protected String getTitleFromStep(ConfirmStep step) {
		return step.getNote() + "\n" + step.getConfirmation();
	}
}
