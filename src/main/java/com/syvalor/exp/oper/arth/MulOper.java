/*
 * Multiplies two operands read through getNumberResult, exactly when both are BigDecimal, where
 * the result scale is the sum of the two scales so 1.5 times 2.00 gives 3.000, and as a boxed
 * double otherwise, with a priority one above the base arithmetic value.
 */
package com.syvalor.exp.oper.arth;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.math.BigDecimal;

/**
 * 乘法
 * 
 */
public class MulOper extends ArithmeticOper {
    private static final long serialVersionUID = 1L;

    protected Object getResultImpl(final ExpContext context) {
        Expression firstExp = getFirstExp();
        Expression secondExp = getSecondExp();

        Number firstN = firstExp.getNumberResult(context);
        Number secondN = secondExp.getNumberResult(context);

        if (firstN instanceof BigDecimal && secondN instanceof BigDecimal) {
            return ((BigDecimal) firstN).multiply((BigDecimal) secondN);
        } else {
            double d1 = firstN.doubleValue();
            double d2 = secondN.doubleValue();
            d1 = d1 * d2;
            return new Double(d1);
        }
    }

    public int getPriority() {
        return PRI_ARTHIMETIC + 1;
    }

    public void toString(StringBuffer sbf) {
        getFirstExp().toString(sbf);
        sbf.append("*");
        getSecondExp().toString(sbf);
    }



}
