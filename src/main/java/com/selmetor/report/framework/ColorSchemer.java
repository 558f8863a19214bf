/*
 * Holds fixed palettes of colour resource ids and picks one either by a registered code or by the
 * number of items to colour.
 */
package com.selmetor.report.framework;

import android.util.SparseArray;

import com.selmetor.report.framework.android.R;

/**
 * To map canned set colors by its size
 */
public class ColorSchemer {

	/** SIZED SET **/
	public static final int SMALL_SET = 4;
	public static final int XSMALL_SET = 5;
	public static final int LARGE_SET = 6;
	
	public static final int[] SMALL_SET_COLORS = new int[] {
		R.color.red
		, R.color.orange
		, R.color.green
		, R.color.blue
		, R.color.white
		, R.color.yellow
	};
	
	public static final int[] XSMALL_SET_COLORS = new int[] {
		R.color.blue_dk
		, R.color.blue_dp
		, R.color.blue_lt
	};
	
	/**
	 * Nine colours. Sets of 7 or more get this array; larger sets reuse them in turn.
	 */
	public static final int[] LARGE_SET_COLORS = new int[] {
			R.color.blue
			, R.color.green
			, R.color.white
			, R.color.yellow
			, R.color.orange
			, R.color.red
			, R.color.blue_dk
			, R.color.blue_dp
			, R.color.blue_lt
	};
	
	/**
	 * Maps the codes 4, 5 and 6 to the small, extra-small and large palettes; getColors returns
	 * null for any other code, as SparseArray.get does for a missing key.
	 */
	public static final SparseArray<int[]> array;
	
	static {
		array = new SparseArray<int[]>();
		
		array.append(SMALL_SET, SMALL_SET_COLORS);
		array.append(XSMALL_SET, XSMALL_SET_COLORS);
		array.append(LARGE_SET, LARGE_SET_COLORS);
	}
	
	public static final int[] getColors(int code) {
		return array.get(code);
	}
	
	/**
	 * Fewer than 4 items get the three-colour palette, 4 to 6 the six-colour one and 7 or more the
	 * nine-colour one; for example, size 5 gets SMALL_SET_COLORS.
	 */
	public static int[] getColorsForSetSized(int size) {
		final int[] colors;
		
		if (size < 4) {
			colors = XSMALL_SET_COLORS;
		} else if (size < 7) {
			colors = SMALL_SET_COLORS;
		} else {
			colors = LARGE_SET_COLORS;
		}
		
		return colors;
	}
}
