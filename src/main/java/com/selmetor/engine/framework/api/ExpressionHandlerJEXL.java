package com.selmetor.engine.framework.api;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlException;

/**
 * class that is responsible for evaluating jexl expressions and returning the result
 *
 */
public class ExpressionHandlerJEXL extends ExpressionHandler {
	
	/**
	 * The character class excludes "$", "{" and "}", so only the innermost ${...} matches and
	 * nested expressions resolve from the inside out.
	 */
	public final Pattern EXPRESSION_PATTERN = Pattern.compile("\\$\\{{1}+[^${}]+\\}{1}");

    /**
     * constructs the ExpressionHandlerJEXL
     * 
     * @param context
     */
	public ExpressionHandlerJEXL(Context context) {
		super(context);
	}
	
    /**
     * resolves a jexl expression
     */
	@Override
	public String resolve(String expressionValue, int loopCount) {
		if (null == expressionValue || 0 == expressionValue.length()) {
			expressionValue = "";
		} else if (loopCount > Context.LIMIT_EXPR_NESTING) {
			expressionValue = Context.MSG_ERROR;
		} else {
			// Scan for the next expression within a paragraph of text
			Matcher matcher = EXPRESSION_PATTERN.matcher(expressionValue);
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				// The offset 2 skips "${" and end-1 drops the closing brace.
				String expressionNoDelimiters = expressionValue.substring(start + 2, end - 1);
				// An expression made of a single space is left as it is.
				if (!expressionNoDelimiters.equals(" ")) {

					Object result = null;
					// Evaluate the expression and take appropriate action depending on the result
					try {
						Expression e = Context.jexl.createExpression(expressionNoDelimiters);
						result = e.evaluate(this.context);
					} catch (JexlException pe) {
						
						// Warn user of error
						String msg = MessageFormat.format("Could not evalute:{0}", expressionNoDelimiters);
						Logger.getAnonymousLogger().log(Level.WARNING, msg, pe);
						
					}catch(NumberFormatException ne){
						
						String msg = MessageFormat.format("Could not evalute:{0}", expressionNoDelimiters);
						Logger.getAnonymousLogger().log(Level.WARNING, msg, ne);
					}

					// When the result is null or evaluation failed, the text is returned unchanged
					// and recursion stops.
					if (null != result) {
						String replacementValue = result.toString();
						// The result is quoted so that any "$" or "\" in it is kept literal.
						replacementValue = Matcher.quoteReplacement(replacementValue);
						String foundExpression = matcher.replaceFirst(replacementValue);
						expressionValue = super.resolve(foundExpression, loopCount);

					}
				}
			}
		}
		return expressionValue;
	}
}
