/*
 * Formats the first $PERCENT{value[,digits]} call in a string as a percentage. The first argument
 * is evaluated as a JEXL expression against the shared context and then run through the inherited
 * resolve. An optional second argument, wrapped as ${...} and resolved, sets both the minimum and
 * maximum fraction digits. The formatted text replaces the call and the result is resolved again;
 * any failure logs a warning and returns the input unchanged.
 */
package com.selmetor.engine.framework.api;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl2.Expression;

public class ExpressionHandlerFxFMTPercent extends ExpressionHandler {
	
 // $PERCENT{value[,decimalDigits]}
	public static final Pattern FX_PRCT_PATTERN = Pattern.compile("\\$PERCENT\\{([^${}]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxFMTPercent
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxFMTPercent(Context context) {
		super(context);
	}

	@Override
	public String resolve(String expressionValue, int loopCount) {
		if (null == expressionValue || 0 == expressionValue.length()) {
			expressionValue = "";
		} else {
			// Scan for the pattern
			Matcher matcher = FX_PRCT_PATTERN.matcher(expressionValue);
			
			if (matcher.find()) {
			
				int start = matcher.start();
				int end = matcher.end();
				
				// $PERCENT{ is nine characters, so this keeps only the text between the braces.
				String arguments = expressionValue.substring(start+9, end-1);
				// Splitting on commas means an argument cannot itself contain a comma, and parts
				// after the second are ignored.
				String[] args = arguments.split(",");
				String replacement = null;
				
				
                NumberFormat percentFormatter = NumberFormat.getPercentInstance();
                try {
    				String resolvValue = evaluate(args[0], loopCount);
                	if (args.length > 1) {
                		String digits = args[1];
                		String strArgs = "${" + digits + "}";
        				digits = super.resolve(strArgs, loopCount);
        				Integer decimalCount = Integer.valueOf(digits);
        				// Setting both bounds fixes the digit count: 0.256 with digits 1 gives
        				// 25.6%, while the default format, which has no fraction digits, gives
        				// 26%.
        				percentFormatter.setMaximumFractionDigits(decimalCount);
        				percentFormatter.setMinimumFractionDigits(decimalCount);
        			}
                    Double doubleValue = Double.valueOf(resolvValue);
    		    	String formattedValue = percentFormatter.format(doubleValue);
    		    	replacement = matcher.replaceFirst(Matcher.quoteReplacement(formattedValue));

                } catch (Exception e) {
                    String msg = MessageFormat.format("Could not evalute:{0}", arguments);
                    Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
                    return expressionValue;
                }
                
                // Call recursively, there might be nested functions to resolve
                expressionValue = super.resolve(replacement, loopCount);
			}
		}
	
		return expressionValue;
	}

	/**
	 * evaluates an expression by making sure all arguments are available
	 * 
	 * @param expressionValue
	 * @param loopCount
	 * @return result as String
	 */
    public String evaluate(String expressionValue, int loopCount) throws Exception {
        Expression e = Context.jexl.createExpression(expressionValue);
        Object result = e.evaluate(this.context);
        
        if (null == result) {
        	// A null result is turned into an exception so that resolve logs it and leaves the
        	// call text in place.
        	throw new Exception("Unable to resolve " +expressionValue);
        }
        
        String resultString = result.toString();
        return super.resolve(resultString, loopCount);
    }
}
