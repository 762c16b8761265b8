/*
 * Raises the first operand to the power of the second, keeping an exact BigDecimal result for a
 * zero exponent, a zero base or a positive whole-number exponent, and using Math.pow for every
 * other case.
 */
package com.syvalor.exp.oper.arth;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.math.BigDecimal;

/**
 * 乘方
 * 
 */
public class PowerOper extends ArithmeticOper {
    private static final long serialVersionUID = 1L;

    protected Object getResultImpl(final ExpContext context) {
        Expression firstExp = getFirstExp();
        Expression secondExp = getSecondExp();

        Number firstN = firstExp.getNumberResult(context);
        Number secondN = secondExp.getNumberResult(context);

        if (firstN instanceof BigDecimal && secondN instanceof BigDecimal) {
            BigDecimal firstD = (BigDecimal) firstN;
            BigDecimal secondD = (BigDecimal) secondN;
            // The exponent is tested before the base, so 0^0 returns BigDecimal 1 and never
            // reaches the zero-base branch.
            if (secondD.compareTo(BigDecimal.ZERO) != 0) {
                if (firstD.compareTo(BigDecimal.ZERO) != 0) {
                    // A scale of zero or less marks a whole number: 1.5^2 returns the exact 2.25,
                    // but an exponent written as 2.0 has scale 1 and goes through Math.pow, giving
                    // Double 2.25; negative exponents also take the double path.
                    if (secondD.scale() <= 0 && secondD.signum() > 0) {
                        return firstD.pow(secondN.intValue());
                    } else {
                        double d1 = firstN.doubleValue();
                        double d2 = secondN.doubleValue();
                        d1 = Math.pow(d1, d2);
                        return new Double(d1);
                    }
                } else { //firstD==BigDecimal.ZERO也就是<<底数(firstN)等于0>>
                    return BigDecimal.ZERO;
                }

            } else {//secondD==BigDecimal.ZERO也就是<<幂(secondN)等于0>>
                return new BigDecimal(1);
            }
        } else {
            double d1 = firstN.doubleValue();
            double d2 = secondN.doubleValue();
            d1 = Math.pow(d1, d2);
            return new Double(d1);
        }
    }

    public int getPriority() {
        return PRI_ARTHIMETIC + 1;
    }

    public void toString(StringBuffer sbf) {
        getFirstExp().toString(sbf);
        sbf.append("^");
        getSecondExp().toString(sbf);
    }


}
