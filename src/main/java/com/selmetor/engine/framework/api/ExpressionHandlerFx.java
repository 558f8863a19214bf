/*
 * Base for functions that take a comma-separated argument list. It finds the first match, passes
 * the split arguments to the subclass, writes the numeric result in place of the match, and runs
 * the full chain again on the new string.
 */
package com.selmetor.engine.framework.api;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.jexl2.Expression;

public abstract class ExpressionHandlerFx extends ExpressionHandler {

	public ExpressionHandlerFx(Context context) {
		super(context);
	}

	@Override
	public String resolve(String expr, int level) {
		String replace = null;
		if(expr == null || expr.length() == 0){
			expr = "";
		}else{
			Matcher matcher = getMatcher(expr);
			if (matcher.find()) {
				int start = matcher.start(), end = matcher.end();
				// Drops the first five characters of the match and its last one, so a
				// five-character opener followed by "1,2}" leaves "1,2", which splits into two
				// arguments.
				String arguments = expr.substring(start + 5, end - 1);
				String[] split = arguments.split(",");
				String resultStr;
				try {		
					resultStr = String.valueOf(getResult(expr, split, level));
				} catch (Exception e) {
					String msg = MessageFormat.format(Context.COULD_NOT_EVALUTE, arguments);
					Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
					// On failure the string is returned as it was, leaving the call unreplaced,
					// and this handler does not start another pass.
					return expr;
				}
				// The double is written in Java form, so 3 becomes "3.0".
				replace = matcher.replaceFirst(resultStr);
				expr = super.resolve(replace, level);
			}
		}
		return expr;
	}
		
	protected abstract double getResult(String expr, String[] arguments, int level)  throws Exception;
	protected abstract Matcher getMatcher(String expr);

	public String evaluate(String strArg, int level)  throws Exception{
		Expression e = Context.jexl.createExpression(strArg);
		Object evaluate = e.evaluate(context);
		if (evaluate != null) {
			
			String string = evaluate.toString();
			// The JEXL value is passed through this handler again, so a result that still contains
			// a call gets expanded. A null result throws.
			return resolve(string, level);
		}else {
			throw new Exception("Unable to resolve "+strArg);
		}
	}
	

}
