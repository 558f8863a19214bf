/*
 * Resolves the first $POW{base,exponent} call in a string. Each of the two arguments is evaluated
 * as a JEXL expression against the shared context, passed through the inherited resolve and parsed
 * as a double. Math.pow's result replaces the call and the whole string is resolved again. Any
 * failure logs a warning and returns the input unchanged.
 */
package com.selmetor.engine.framework.api;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl2.Expression;

/**
 * class that resolves functions as $pow{Number1, Number2}
 * 
 */
public class ExpressionHandlerFxPow extends ExpressionHandler  {

	/**
	 * Exactly one comma with non-empty text on both sides is required, so $POW{2} or $POW{1,2,3}
	 * is never matched.
	 */
	public static final Pattern FX_POW_PATTERN = Pattern.compile("\\$POW\\{([^${},]+,[^${},]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxPow
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxPow(Context context) {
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
			Matcher matcher = FX_POW_PATTERN.matcher(expressionValue);
			if (matcher.find()) 
			{
				int start = matcher.start();
				int end   = matcher.end();
				// $POW{ is five characters, so for $POW{2,3} this yields 2,3.
				String arguments = expressionValue.substring(start+5, end-1);
				String[] split = arguments.split(",");
				double result = 0;
				try
				{
					result = getResult(expressionValue, split, loopCount);
				}
				catch (Exception e) 
				{
                    String msg = MessageFormat.format("Could not evalute:{0}", arguments);
                    Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
                    return expressionValue;
				}
				
		    	String resultAsStr = String.valueOf(result);
		    	// A double's text never holds $ or a backslash, so it needs no quoting here;
		    	// $POW{2,3} becomes 8.0.
		    	String replacement = matcher.replaceFirst(resultAsStr );
    			expressionValue = super.resolve(replacement, loopCount);
			}
		}
		return expressionValue;
	}

	public double getResult(String expressionValue, String[] split, int loopCount) throws Exception {
		// Dealing with base
		String base     = split[0];
		String strBase  = evaluate(base, loopCount);
		double dBase = Double.parseDouble(strBase);
		
		// Dealing with exponent
		String exponent =  split[1];
		String strExponent  = evaluate(exponent, loopCount);
		double dExponent    =  Double.parseDouble(strExponent);
		
		return Math.pow(dBase, dExponent);
	}

    public String evaluate(String expressionValue, int loopCount) throws Exception {
        Expression e = Context.jexl.createExpression(expressionValue);
        Object result = e.evaluate(this.context);
        
        if (null == result) {
        	// Turning null into an exception makes resolve log it and keep the call text.
        	throw new Exception("Unable to resolve " +expressionValue);
        }
        
        String resultString = result.toString();
        return super.resolve(resultString, loopCount);
    }
}
