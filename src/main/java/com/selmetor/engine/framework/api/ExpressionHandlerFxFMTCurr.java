/*
 * Formats the first $FMT_CURR{...} call in a string as currency. The argument text, which cannot
 * hold $, { or }, is wrapped as ${...} and run through the inherited resolve. It is then parsed as
 * a double, formatted with the default locale's currency format, and put back in place of the
 * call, and the whole string goes through the inherited resolve again. Any failure logs a warning
 * and returns the input unchanged.
 */
package com.selmetor.engine.framework.api;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that resolves functions as $FMT_CURR{Number}
 * 
 */
public class ExpressionHandlerFxFMTCurr extends ExpressionHandler {
	 // $FMT_CURR{value}
	public static final Pattern FX_FMT_CURR_PATTERN = Pattern.compile("\\$FMT_CURR\\{([^${}]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxFMTCurr
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxFMTCurr(Context context) {
		super(context);
	}

	/**
	 * Replaces the first $FMT_CURR{value} with the value formatted as currency
	 * 
	 */
	@Override
	public String resolve(String expressionValue, int loopCount) {
		if (null == expressionValue || 0 == expressionValue.length()) {
			expressionValue = "";
		} else {
			
			// Scan for the pattern
			Matcher matcher = FX_FMT_CURR_PATTERN.matcher(expressionValue);
			
			if (matcher.find()) {
			
				int start = matcher.start();
				int end = matcher.end();
				
				// $FMT_CURR{ is ten characters in any letter case, so for $FMT_CURR{x} at offset 0
				// (end 12) this takes substring(10, 11), which is x.
				String arguments = expressionValue.substring(start+10, end-1);
				String strArgs = "${" + arguments + "}";
				String resolvValue = super.resolve(strArgs, loopCount);
				String replacement = null;
				try {
					Double doubleValue = Double.valueOf(resolvValue);
			    	NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
			    	String formattedValue = currencyFormatter.format(doubleValue);
			    	
			    	// Quoting keeps a $ or backslash in the formatted amount from being read as a
			    	// group reference.
			    	replacement = matcher.replaceFirst(Matcher.quoteReplacement(formattedValue));
				} catch (Exception e) {
                    String msg = MessageFormat.format("Could not evalute:{0}", arguments);
                    Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
                    return expressionValue;
				}
				
                expressionValue = super.resolve(replacement, loopCount);
			}
		}
	
		return expressionValue;
	}
	
}
