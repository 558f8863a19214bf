/*
 * Replaces the first $PI{} in a string, in any letter case, with the text of Math.PI and passes
 * the result to the inherited resolve.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that resolves  $Pi{}
 * 
 */
public class ExpressionHandlerPI extends ExpressionHandler {
	
	/**
	 * Only empty braces match, so $PI{1} is left alone.
	 */
	public static final Pattern FX_PI_PATTERN = Pattern.compile("\\$PI\\{\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerPI
	 * 
	 * @param context
	 */
	public ExpressionHandlerPI(Context context) {
		super(context);
	}

	@Override
	public String resolve(String expressionValue, int loopCount) 
	{
		if (null == expressionValue || 0 == expressionValue.length()) 
		{
			expressionValue = "";
		} 
		else 
		{
			Matcher matcher = FX_PI_PATTERN.matcher(expressionValue);
			if (matcher.find()) 
			{
		    	String piAsStr 		= String.valueOf(Math.PI);
    			// 3.141592653589793 holds no $ or backslash, so it can serve as the replacement
    			// unquoted.
    			String replacement 	= matcher.replaceFirst(piAsStr );
    			expressionValue 	= super.resolve(replacement, loopCount);
			}
		}
		return expressionValue;
	}
}
