/*
 * Supplies the $MIN{a,b,...} function to its parent handler, which matches the call through
 * getMatcher and takes the smallest argument from getResult.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that resolves functions as $Min{Number} or $Min{Number1, Number2}
 * 
 */
public class ExpressionHandlerFxMin extends ExpressionHandlerFx {
	
	public static final Pattern FX_MIN_PATTERN = Pattern.compile("\\$MIN\\{([^${}]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxMin
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxMin(Context context) {
		super(context);
	}

	@Override
	public Matcher getMatcher(String expressionValue) {
		return FX_MIN_PATTERN.matcher(expressionValue);
	}

	@Override
	protected double getResult(String expressionValue, String[] split, int loopCount)
			throws Exception {
		// The seed is Double.MAX_VALUE, not infinity, so an empty split, or arguments that are all
		// positive infinity, yields MAX_VALUE; non-numeric evaluated text makes parseDouble throw.
		double min = Double.MAX_VALUE;
		for (String strArg: split) {
			String resolvValue = evaluate(strArg, loopCount);
			double value = Double.parseDouble(resolvValue);
			min = Math.min(min, value);					
		}
		return min;
	}
}
