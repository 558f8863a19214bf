/*
 * Holds palettes of color resource ids, registered in a SparseArray under the keys 4, 5 and 6. A
 * palette can be fetched by that key or chosen from an item count. The arrays are public and
 * returned directly, so changing one changes it for every caller.
 */
package com.selmetor.management.infograph;

import android.util.SparseArray;

import com.selmetor.android.common.R;

public class ColorSchemer
{
	public static final SparseArray<int[]> array = new SparseArray<int[]>();

	public static final int SMALL_SET = 4;
	public static final int LARGE_SET = 6;
	public static final int XSMALL_SET = 5;

	public static final int[] SMALL_SET_COLORS = { R.color.red, R.color.orange,
	        R.color.green, R.color.blue, com.selmetor.management.library.R.color.white, R.color.yellow };

	public static final int[] XSMALL_SET_COLORS = { R.color.blue_dk,
	        R.color.blue_dp,
	        R.color.blue_lt};

	public static final int[] LARGE_SET_COLORS = { R.color.blue, R.color.green,
	        com.selmetor.management.library.R.color.white, R.color.yellow, R.color.orange, R.color.red,
	        R.color.blue_dk, R.color.blue_dp, R.color.blue_lt };

	static
	{
		array.append(SMALL_SET, SMALL_SET_COLORS);
		array.append(XSMALL_SET, XSMALL_SET_COLORS);
		array.append(LARGE_SET, LARGE_SET_COLORS);
	}

	/**
	 * Keys other than SMALL_SET, XSMALL_SET and LARGE_SET return null; for example, getColors(3)
	 * gives null.
	 */
	public static int[] getColors(int set)
	{
		return array.get(set);
	}
	
	/**
	 * This method picks a palette by thresholds and ignores the SparseArray. For example, size 3
	 * gives the three-color set, 5 gives the six-color set, and 10 gives the nine-color set.
	 */
	public static int[]  getColorsForSetSized(int size){
		if ( size < 4){
			return XSMALL_SET_COLORS;
		}
		else if ( size < 7){
			return SMALL_SET_COLORS;
		}
		return LARGE_SET_COLORS;
	}

}
