/*
 * Resolves the first $SUM{a,b,...} call in a string. Each comma-separated argument is evaluated as
 * a JEXL expression against the shared context and then by the inherited evaluateExpression,
 * parsed as a double and added. The total replaces the call and the whole string is resolved
 * again. Any failure logs a warning and returns the input unchanged.
 */
package com.selmetor.engine.framework.api;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl2.Expression;

/**
 * class that resolves functions as $sum{Number}
 * 
 */
public class ExpressionHandlerFxSum extends ExpressionHandler {
	
	public static final Pattern FX_SUM_PATTERN = Pattern.compile("\\$SUM\\{([^${}]+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * constructs the ExpressionHandlerFxSum
	 * 
	 * @param context
	 */
	public ExpressionHandlerFxSum(Context context) {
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
			Matcher matcher = FX_SUM_PATTERN.matcher(expressionValue);
			if (matcher.find()) 
			{
				int start = matcher.start();
				int end   = matcher.end();
				String arguments = expressionValue.substring(start+5, end-1);
				// Commas split the arguments, so a lone comma yields an empty array and a sum of
				// 0.0, and split drops a trailing empty part.
				String[] split = arguments.split(",");
				double sum = 0;
				try
				{
					sum = getSum(expressionValue, split, loopCount);
				}
				catch (Exception e) 
				{
                    String msg = MessageFormat.format("Could not evalute:{0}", arguments);
                    Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
                    return expressionValue;
				}
				
		    	String sumAsStr 		= String.valueOf(sum);
    			String replacement 	= matcher.replaceFirst(sumAsStr );
    			expressionValue 		= super.resolve(replacement, loopCount);
			}
		}
		return expressionValue;
	}

	/**
	 * For $SUM{1,2,3} this adds 1.0, 2.0 and 3.0, and resolve writes 6.0 in place of the call; a
	 * non-numeric argument makes parseDouble throw.
	 */
	public double getSum(String expressionValue, String[] split, int loopCount) throws Exception {
		double sum = 0;
		for (String strArg: split) 
		{
			String resolvValue = evaluate(strArg, loopCount);
			double value = Double.parseDouble(resolvValue);
			sum += value;					
		}
		return sum;
	}

    public String evaluate(String expressionValue, int loopCount) throws Exception {
        Expression e = Context.jexl.createExpression(expressionValue);
        Object result = e.evaluate(this.context);
        
        if (null == result) {
        	// A null result becomes an exception so that resolve keeps the call text.
        	throw new Exception("Unable to resolve " +expressionValue);
        }
        
        String resultString = result.toString();
        return super.evaluateExpression(resultString, loopCount);
    }
}
