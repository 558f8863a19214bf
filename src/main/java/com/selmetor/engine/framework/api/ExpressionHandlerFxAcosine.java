/*
 * Resolves $ACOS{x} calls, matched case-insensitively, with one argument that has no $, braces or
 * commas. Returns the arc cosine in degrees, so 0.5 gives 60.0.
 */
package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHandlerFxAcosine extends ExpressionHandlerFxAbstractInvTrig {
    public static final Pattern FX_COS_PATTERN = Pattern.compile("\\$ACOS\\{([^${},]+)\\}", Pattern.CASE_INSENSITIVE);


    public ExpressionHandlerFxAcosine(Context context) {
        super(context);
    }

    @Override
    public Matcher getMathPattern(String expr) {
        return FX_COS_PATTERN.matcher(expr);
    }

    @Override
    public double performOperation(Double value) {
        return Math.acos(value);
    }

}
