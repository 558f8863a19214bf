/*
 * Base for one-argument trig functions that work in degrees. resolve finds the first match and
 * evaluates its argument with JEXL and then the handler chain. getResult computes the value
 * rounded to 12 decimal places, and the number replaces the match before the full chain runs
 * again. Subclasses supply the pattern and the math function.
 */
package com.selmetor.engine.framework.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public abstract class ExpressionHandlerFxAbstractTrig extends ExpressionHandler {

	public ExpressionHandlerFxAbstractTrig(Context context) {
		super(context);
	}

	@Override
	public String resolve(String expr, int level) {
		String replace = null;
		if (expr == null || expr.length() == 0) {
			expr = "";
		} else {
			Matcher matcher = getMathPattern(expr);
			if (matcher.find()) {
				int start = matcher.start(), end = matcher.end();
				String argument = extractArgument(expr, start, end);
				// This calls the one-argument evaluateArgument from ExpressionHandler, which uses
				// JEXL, not the two-argument overload below.
				String resolvedArgument = evaluateArgument(argument);
				resolvedArgument = super.evaluateExpression(resolvedArgument, level);
				double result;
				try {
					// The scale of 12 fixes twelve decimal places for every trig result.
					result = getResult(expr, resolvedArgument, level, 12);
				} catch (Exception e) {
					String msg = MessageFormat.format(Context.COULD_NOT_EVALUTE, argument);
					Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
					// Failures leave the call unreplaced; these include a non-numeric argument and
					// a NaN result that BigDecimal rejects.
					return expr;
				}
				String valueOf = String.valueOf(result);
				replace = matcher.replaceFirst(valueOf);
				expr = super.resolve(replace, level);
			}
		}
		return expr;
	}

	public String extractArgument(String expr, int start, int end) {
		// Skips a five-character opener such as "$COS{" and the closing brace.
		String substring = expr.substring(start + 5, end - 1);
		return substring;
	}

	public double getResult(String expr, String argument, int level, int scale) throws Exception {
		Double value = getValueInRadians(argument);
		value = performOperation(value);
		return getRoundedValue(scale, value);
	}

	public Double getValueInRadians(String argument) {
		// Arguments are in degrees, so "180" becomes about 3.14159 radians. A non-numeric string
		// throws NumberFormatException.
		Double value = Math.toRadians(Double.parseDouble(argument));
		return value;
	}

	public double getRoundedValue(int scale, double value) {
		BigDecimal bd = new BigDecimal(value);
		// Rounds HALF_UP at the given scale, so 0.5000000000000001 at 12 places becomes 0.5. NaN
		// or infinity makes the BigDecimal constructor throw NumberFormatException.
		bd = bd.setScale(scale, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	public String evaluateArgument(String strArg, int level) {
		return super.resolve(strArg, level);
	}

	public abstract double performOperation(Double value);
	public abstract Matcher getMathPattern(String expr);
}
