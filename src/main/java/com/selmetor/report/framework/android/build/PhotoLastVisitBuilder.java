/*
 * Titles a photo step's last-visit chart with its note and subject on separate lines.
 */
package com.selmetor.report.framework.android.build;

import com.selmetor.engine.framework.android.model.PhotoStep;

public class PhotoLastVisitBuilder extends InfoGraphLastVisitBuilder<PhotoStep> {

	@Override
	protected String getTitleFromStep(PhotoStep step) {
		return step.getNote() + "\n" + step.getSubject();
	}
}
