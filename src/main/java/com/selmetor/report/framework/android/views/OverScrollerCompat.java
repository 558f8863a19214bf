/*
 * Reads an OverScroller's current velocity on API 14 and later and returns 0 on older releases.
 */
package com.selmetor.report.framework.android.views;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

public class OverScrollerCompat {
	private OverScrollerCompat() {
	}

	@TargetApi(14)
	public static float getCurrVelocity(final OverScroller overScroller) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? overScroller.getCurrVelocity()
				: 0f;
	}
}
