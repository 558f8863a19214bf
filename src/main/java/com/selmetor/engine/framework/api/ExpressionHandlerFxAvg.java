/*
 * Resolves $AVG{a,b,...} calls. The arguments of the first match are summed by a private sum
 * handler and divided by the argument count, and the quotient replaces the match before the full
 * chain runs again.
 */
package com.selmetor.engine.framework.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHandlerFxAvg extends ExpressionHandler {
	public static final Pattern FX_AVG_PATTERN = Pattern.compile("\\$AVG\\{([^${}]+)\\}", Pattern.CASE_INSENSITIVE);
	/**
	 * Created here and never passed to addSubHandler, so its parent stays null.
	 */
	private ExpressionHandlerFxSum fxSum;

	public ExpressionHandlerFxAvg(Context context) {
		super(context);
		fxSum = new ExpressionHandlerFxSum(context);
	}

	@Override
	public String resolve(String expr, int level) {
		String replace = null;
		if(expr == null || expr.length() == 0){
			expr = "";
		}else{
			Matcher matcher = FX_AVG_PATTERN.matcher(expr);
			if (matcher.find()) {
				int start = matcher.start(), end = matcher.end();
				// "$AVG{" is five characters, so "$AVG{1,2,4}" leaves "1,2,4", three arguments.
				String arguments = expr.substring(start + 5, end - 1);
				String[] split = arguments.split(",");
				double sum;
				try {		
					sum = fxSum.getSum(expr, split, level);
				} catch (Exception e) {
					String msg = MessageFormat.format(Context.COULD_NOT_EVALUTE, arguments);
					Logger.getAnonymousLogger().log(Level.WARNING, msg, e);
					return expr;
				}
				
	            BigDecimal bg1 = new BigDecimal(sum);
	            // The divisor counts every piece the split produced. String.split drops trailing
	            // empty pieces, so "1,2," counts as two.
	            BigDecimal bg2 = new BigDecimal(split.length);
	            // Keeps three decimal places, with ties rounded toward zero: a sum of 7 over three
	            // arguments gives "2.333". The text always keeps the three places, so 6 over 3
	            // gives "2.000".
	            bg1 = bg1.divide(bg2, 3, RoundingMode.HALF_DOWN);
	            String valueOf = bg1.toString();
				
				replace = matcher.replaceFirst(valueOf);
				expr = super.resolve(replace, level);
			}
		}
		return expr;
	}
}
