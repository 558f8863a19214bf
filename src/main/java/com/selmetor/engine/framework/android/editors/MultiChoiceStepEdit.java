/*
 * Choice step editor whose option adapter is set to multiple choice, so new rows use the checkbox
 * layout.
 */
package com.selmetor.engine.framework.android.editors;

public class MultiChoiceStepEdit extends ChoiceStepEdit {
	
	@Override
	protected OptionListArrayAdapter getArrayAdapter() {
		OptionListArrayAdapter ad = super.getArrayAdapter();
		ad.setMultipleChoice(true);
		return ad;
	}
}
