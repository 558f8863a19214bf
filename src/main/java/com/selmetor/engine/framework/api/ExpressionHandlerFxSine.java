/*
 * Supplies sine to its trig parent: a matcher for $SIN{x}, where x cannot contain $, braces or
 * commas, and the operation applied to the parsed angle.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that resolves functions as $sin{Number}
 * 
 */
public class ExpressionHandlerFxSine extends ExpressionHandlerFxAbstractTrig {
	
	public static final Pattern FX_SIN_PATTERN = Pattern.compile("\\$SIN\\{([^${},]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxSine
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxSine(Context context) {
		super(context);
	}

	@Override
	public Matcher getMathPattern(String expressionValue) {
		return FX_SIN_PATTERN.matcher(expressionValue);
	}

	@Override
	public double performOperation(Double angle) {
		// Math.sin reads the angle in radians.
		double doubleValue = Math.sin(angle);
		return doubleValue;
	}
}
