/*
 * Resolves $ATAN{x} calls, matched case-insensitively, with one argument that has no $, braces or
 * commas. Returns the arc tangent in degrees, so 1 gives 45.0.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHandlerFxAtan extends ExpressionHandlerFxAbstractInvTrig {
    public static final Pattern FX_TAN_PATTERN = Pattern.compile("\\$ATAN\\{([^${},]+)\\}", Pattern.CASE_INSENSITIVE);


    public ExpressionHandlerFxAtan(Context context) {
        super(context);
    }

    @Override
    public Matcher getMathPattern(String expr) {
        return FX_TAN_PATTERN.matcher(expr);
    }

    @Override
    public double performOperation(Double value) {
        return Math.atan(value);
    }

}
