/*
 * Resolves $EXP{x} calls, e raised to x, through the shared one-argument flow, and rounds the
 * result to 16 significant digits.
 */
package com.selmetor.engine.framework.api;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHandlerFxExp extends ExpressionHandlerFxAbstract {
	public static final Pattern FX_EXP_PATTERN = Pattern.compile("\\$EXP\\{([^${},]+)\\}",Pattern.CASE_INSENSITIVE);
	
	public ExpressionHandlerFxExp(Context context) {
		super(context);
	}

	@Override
	public Matcher getMatcherPattern(String expr) {
		return FX_EXP_PATTERN.matcher(expr);
	}

	@Override
	public double getResult(String expr, String resolvedArgument) throws Exception {		
		double val = Double.valueOf(resolvedArgument);
		// $EXP{1} gives 2.718281828459045. A result that overflows to infinity makes BigDecimal
		// throw, so the call is left unreplaced.
		return new BigDecimal(Math.exp(val)).round(mathContext).doubleValue();
	}
	
	@Override
	public String extractArgument(String expr, int start, int end) {
		// Skips the five-character "$EXP{" and the closing brace.
		String substring = expr.substring(start + 5, end - 1);
		return substring;
	}
}
