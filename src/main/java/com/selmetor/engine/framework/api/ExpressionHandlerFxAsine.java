/*
 * Resolves $ASIN{x} calls, matched case-insensitively, with one argument that has no $, braces or
 * commas. Returns the arc sine in degrees, so 1 gives 90.0.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHandlerFxAsine extends ExpressionHandlerFxAbstractInvTrig {
    public static final Pattern FX_SIN_PATTERN = Pattern.compile("\\$ASIN\\{([^${},]+)\\}", Pattern.CASE_INSENSITIVE);


    public ExpressionHandlerFxAsine(Context context) {
        super(context);
    }

    @Override
    public Matcher getMathPattern(String expr) {
        return FX_SIN_PATTERN.matcher(expr);
    }

    @Override
    public double performOperation(Double value) {
        return Math.asin(value);
    }

}
