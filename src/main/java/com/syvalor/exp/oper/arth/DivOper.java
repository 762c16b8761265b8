/*
 * Divides the first operand by the second, returning null when either operand is null or a
 * BigDecimal divisor is zero, and exposes divImpl, which AvgFnOper also uses to divide a sum by a
 * count.
 */
package com.syvalor.exp.oper.arth;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.math.BigDecimal;

/**
 * 除法
 * 
 */
public class DivOper extends ArithmeticOper {
    private static final long serialVersionUID = 1L;

    protected Object getResultImpl(final ExpContext context) {
        Expression firstExp = getFirstExp();
        Expression secondExp = getSecondExp();
        Object firstRet = firstExp.getResult(context);
        Object secondRet = secondExp.getResult(context);

        if (firstRet == null || secondRet == null) {
            return null;
        } else {
            Number firstN = parseNumber(firstRet, context);
            Number secondN = parseNumber(secondRet, context);

            return divImpl(firstN, secondN);
        }
    }

    /**
     * @param firstN 被除数
     * @param secondN 除数
     * @return Number 商
     */
    public static Number divImpl(final Number firstN, final Number secondN) {
        if (firstN instanceof BigDecimal && secondN instanceof BigDecimal) {
            BigDecimal firstD = (BigDecimal) firstN;
            BigDecimal secondD = (BigDecimal) secondN;
            // compareTo is used rather than equals so that a zero of any scale, such as 0.00, is
            // caught.
            if (secondD.compareTo(BigDecimal.ZERO) != 0) {
                try {
                    // BigDecimal.divide without a scale throws ArithmeticException when the
                    // quotient has no terminating decimal form, so 1/4 returns BigDecimal 0.25
                    // while 1/3 lands in the catch and returns a Double.
                    return firstD.divide(secondD);
                } catch (ArithmeticException e) {
                    double d1 = firstN.doubleValue();
                    double d2 = secondN.doubleValue();
                    d1 = d1 / d2;
                    return new Double(d1);
                }
            } else {
                return null;
            }
        } else {
            // Mixed or non-BigDecimal operands use double division, where a zero divisor gives
            // Infinity or NaN instead of null.
            double d1 = firstN.doubleValue();
            double d2 = secondN.doubleValue();
            d1 = d1 / d2;
            return new Double(d1);
        }
    }

    public int getPriority() {
        return PRI_ARTHIMETIC + 1;
    }

    public void toString(StringBuffer sbf) {
        getFirstExp().toString(sbf);
        sbf.append("/");
        getSecondExp().toString(sbf);
    }


}
