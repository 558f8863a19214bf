/*
 * Supplies tangent to its trig parent: a matcher for $TAN{x}, where x cannot contain $, braces or
 * commas, and the operation on the parsed angle.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that resolves functions as $tan{input}
 * 
 */
public class ExpressionHandlerFxTan extends ExpressionHandlerFxAbstractTrig {
	
	public static final Pattern FX_TAN_PATTERN = Pattern.compile("\\$TAN\\{([^${},]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxTan
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxTan(Context context) {
		super(context);
	}

	@Override
	public Matcher getMathPattern(String expressionValue) {
		return FX_TAN_PATTERN.matcher(expressionValue);
	}

	@Override
	public double performOperation(Double angle) {
		// Math.tan takes radians; near π/2 it returns a very large finite value rather than
		// infinity.
		double doubleValue = Math.tan(angle);
		return doubleValue;
	}
	
}
