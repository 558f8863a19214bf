package com.selmetor.engine.framework.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves $COS{x} calls, matched case-insensitively, with x in degrees. 60 becomes about 1.0472
 * radians, its cosine is 0.5000000000000001, and rounding returns 0.5.
 */
public class ExpressionHandlerFxCosine extends ExpressionHandlerFxAbstractTrig {
    public static final Pattern FX_COS_PATTERN = Pattern.compile("\\$COS\\{([^${},]+)\\}", Pattern.CASE_INSENSITIVE);

    public ExpressionHandlerFxCosine(Context context) {
        super(context);
    }

    @Override
    public Matcher getMathPattern(String expr) {
        return FX_COS_PATTERN.matcher(expr);
    }

    @Override
    public double performOperation(Double value) {
        double cos = Math.cos(value);
        return cos;
    }

}
