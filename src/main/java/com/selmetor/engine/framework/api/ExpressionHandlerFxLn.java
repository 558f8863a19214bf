/*
 * Supplies the natural-log function $LN{x} to its abstract parent: a matcher for the call, the
 * argument text between the braces, and the computed value.
 */
package com.selmetor.engine.framework.api;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHandlerFxLn extends ExpressionHandlerFxAbstract {

	public static final Pattern FX_LN_PATTERN = Pattern.compile("\\$LN\\{([^${},]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxLn
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxLn(Context context) {
		super(context);
	}

	@Override
	public Matcher getMatcherPattern(String expressionValue) {
		return FX_LN_PATTERN.matcher(expressionValue);
	}

	@Override
	public double getResult(String expressionValue, String arguments)
			throws Exception {
		
		double value = Double.valueOf(arguments);
		double logValue = Math.log(value);
		// new BigDecimal throws NumberFormatException when the log is NaN or infinite, as for x ≤
		// 0; dividing by one rounds to the inherited mathContext.
		BigDecimal argums = new BigDecimal(logValue);
		BigDecimal result = argums.divide(BigDecimal.ONE, mathContext);
		return result.doubleValue();
	}

	@Override
	public String extractArgument(String expressionValue, int start, int end) {
		return expressionValue.substring(start+4, end-1);
	}
	
}
