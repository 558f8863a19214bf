/*
 * Base for one-argument numeric functions. The argument inside the first match is evaluated with
 * JEXL, run through the handler chain, and handed to the subclass as a string. The double result
 * replaces the match, and then the whole chain runs again.
 */
package com.selmetor.engine.framework.api;

import java.math.MathContext;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public abstract class ExpressionHandlerFxAbstract extends ExpressionHandler {

	/**
	 * Precision of 16 significant digits, available to subclasses for rounding their results.
	 */
	MathContext mathContext = new MathContext(16);

	public ExpressionHandlerFxAbstract(Context context) {
		super(context);
	}

	@Override
	public String resolve(String expr, int level) {
		String replace = null;
		if(expr == null || expr.length() == 0){
			expr = "";
		}else{
			Matcher matcher = getMatcherPattern(expr);
			if (matcher.find()) {
				int start = matcher.start(), end = matcher.end();
				String argument = extractArgument(expr, start, end);
				// JEXL runs first, then evaluateExpression runs this handler's children and after
				// that the parent's full pass on the value.
				String resolvedArgument = evaluateArgument(argument);
				resolvedArgument = evaluateExpression(resolvedArgument, level);
				double result;
				try {
					result = getResult(expr, resolvedArgument);
				} catch (Exception e) {
					String msg = MessageFormat.format(Context.COULD_NOT_EVALUTE, argument);
					Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
					// Any failure, such as a non-numeric argument, leaves the call unreplaced.
					return expr;
				}
				String valueOf = String.valueOf(result);
				replace = matcher.replaceFirst(valueOf);
				expr = super.resolve(replace, level);
			}
		}
		return expr;
	}

	public abstract String extractArgument(String expr, int start, int end);

	public abstract Matcher getMatcherPattern(String expr);

	public abstract double getResult(String expr, String argument) throws Exception;

}
