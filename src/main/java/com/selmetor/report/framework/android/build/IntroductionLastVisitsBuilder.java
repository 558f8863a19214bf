/*
 * Titles an information step's last-visit chart with the step's header alone.
 */
package com.selmetor.report.framework.android.build;

import com.selmetor.engine.framework.android.model.InformationStep;

public class IntroductionLastVisitsBuilder extends InfoGraphLastVisitBuilder<InformationStep> {

	@Override
	protected String getTitleFromStep(InformationStep step) {
		return step.getHeader();
	}
}
