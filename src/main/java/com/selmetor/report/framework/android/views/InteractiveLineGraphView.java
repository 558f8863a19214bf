package com.selmetor.report.framework.android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The trend chart of the report cards: a line graph of the visits over time whose touch cursor
 * highlights the sample under the finger (XYTrendGraphHolder shows its value and date) and clears
 * the highlight on release. Drawing and styling (XYTrendGraphView attributes) come from
 * XYTrendGraphView.
 */
public class InteractiveLineGraphView extends XYTrendGraphView {

	public InteractiveLineGraphView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor, so XYTrendGraphView attributes set in XML reach the
	 * base class.
	 */
	public InteractiveLineGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InteractiveLineGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
