package com.selmetor.management.library;

import android.graphics.Color;

/**
 * Text colours of the step editors: white over a photo, dark gray otherwise.
 */
public class Constants {
	/**
	 * These are Android colour ints, passed directly to setTextColor.
	 */
	public static final int GRAY_COLOR = Color.DKGRAY;
	public static final int WHITE_COLOR = Color.WHITE;
}
