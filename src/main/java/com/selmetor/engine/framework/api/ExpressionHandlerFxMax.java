/*
 * Supplies the $MAX{a,b,...} function to its parent handler, which matches the call through
 * getMatcher and takes the largest argument from getResult.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that resolves functions as $Max{Number} or $Max{Number1, Number2}
 * 
 */
public class ExpressionHandlerFxMax extends ExpressionHandlerFx {
	
	public static final Pattern FX_MIN_PATTERN = Pattern.compile("\\$MAX\\{([^${}]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxMax
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxMax(Context context) {
		super(context);
	}

	@Override
	public Matcher getMatcher(String expressionValue) {
		return FX_MIN_PATTERN.matcher(expressionValue);
	}

	@Override
	protected double getResult(String expressionValue, String[] split, int loopCount)
			throws Exception {
		// Starting at negative infinity lets any argument win, and an empty split, as from
		// $MAX{,}, returns negative infinity. Each argument is evaluated and then parsed, which
		// throws on non-numeric text.
		double max = Double.NEGATIVE_INFINITY;
		for (String strArg: split) {
			String resolvValue = evaluate(strArg, loopCount);
			double value = Double.parseDouble(resolvValue);
			max = Math.max(max, value);					
		}
		return max;
	}
}
