/*
 * Gives a ScaleGestureDetector's horizontal and vertical spans on API 11 and later; on older
 * releases both methods return the single combined span.
 */
package com.selmetor.report.framework.android.views;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorCompat {
	  /**
	   * Not instantiable; the class only offers static helpers.
	   */
	  private ScaleGestureDetectorCompat() {
	  }

	  @TargetApi(11)
	  public static float getCurrentSpanX(final ScaleGestureDetector scaleGestureDetector) {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? scaleGestureDetector.getCurrentSpanX()
	        : scaleGestureDetector.getCurrentSpan();
	  }

	  @TargetApi(11)
	  public static float getCurrentSpanY(final ScaleGestureDetector scaleGestureDetector) {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? scaleGestureDetector.getCurrentSpanY()
	        : scaleGestureDetector.getCurrentSpan();
	  }
}
