/*
 * Overrides JEXL division so that operands divide as doubles unless the BigDecimal case applies,
 * and a zero divisor throws.
 */
package com.selmetor.engine.framework.api;

import java.math.BigDecimal;

import org.apache.commons.jexl2.JexlArithmetic;

public class SelmetorJexlArithmetic extends JexlArithmetic {

	public SelmetorJexlArithmetic(boolean lenient) {
		super(lenient);
	}

	@Override
	public Object divide(Object left, Object right) {
		Object ret = null;
		
		if (null == left && null == right) {
			ret = controlNullNullOperands();
		} else {
			// BigDecimal rules apply only when neither operand is a floating-point number and at
			// least one is a BigDecimal.
			if ( !isFloatingPointNumber(left) 
					&& !isFloatingPointNumber(right)
							&& (left instanceof BigDecimal
									|| right instanceof BigDecimal)) {
				ret = super.divide(left, right);
			} else {
				// Divide as doubles; division by zero throws instead of yielding Infinity
				double lhs = toDouble(left);
				double rhs = toDouble(right);
				if (rhs == 0) {
				    throw new ArithmeticException("/");
				} else {
				    // Integers are not truncated: 7 / 2 gives 3.5.
				    ret = new Double(lhs / rhs);
				}
			}
		}
		return ret;
	}
}
