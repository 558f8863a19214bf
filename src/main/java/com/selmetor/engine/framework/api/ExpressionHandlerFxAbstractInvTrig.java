/*
 * Shared step for inverse trig functions. The argument is taken as a plain ratio with no
 * conversion from degrees, and the result in radians is converted to degrees and rounded.
 */
package com.selmetor.engine.framework.api;

import org.apache.commons.jexl2.Expression;

public abstract class ExpressionHandlerFxAbstractInvTrig extends ExpressionHandlerFxAbstractTrig {

    public ExpressionHandlerFxAbstractInvTrig(Context context) {
        super(context);
    }

    @Override
    public double getResult(String expr, String argument, int level, int scale) throws Exception {
        Expression e = Context.jexl.createExpression(argument);
        Object evaluate = e.evaluate(context);
        String resolvedArg = super.resolve(evaluate.toString(), level);
        // For $ASIN{0.5}, asin gives about 0.5236 radians, toDegrees gives 29.999999999999996, and
        // rounding to 12 places returns 30.0. An ACOS or ASIN input outside -1..1 gives NaN, which
        // BigDecimal rejects, so resolve logs it and leaves the call unchanged.
        double value = performOperation(Double.valueOf(resolvedArg));
        value= Math.toDegrees(value); 
        return getRoundedValue(scale,value);
    }

    @Override
    public String extractArgument(String expr, int start, int end) {
        // Skips a six-character opener such as "$ACOS{" and the closing brace.
        String substring = expr.substring(start + 6, end - 1);
        return substring;
    }

}
