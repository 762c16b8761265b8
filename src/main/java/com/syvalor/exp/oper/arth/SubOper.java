/*
 * Subtracts the second operand from the first, both read through getNumberResult, giving an exact
 * difference for two BigDecimals and a boxed double for any other pair, and keeps the inherited
 * base arithmetic priority, the same as AddOper.
 */
package com.syvalor.exp.oper.arth;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.math.BigDecimal;

/**
 * 减法
 * 
 */
public class SubOper extends ArithmeticOper {
    private static final long serialVersionUID = 1L;

    protected Object getResultImpl(final ExpContext context) {
        Expression firstExp = getFirstExp();
        Expression secondExp = getSecondExp();

        Number firstN = firstExp.getNumberResult(context);
        Number secondN = secondExp.getNumberResult(context);

        if (firstN instanceof BigDecimal && secondN instanceof BigDecimal) {
            return ((BigDecimal) firstN).subtract((BigDecimal) secondN);
        } else {
            return new Double(firstN.doubleValue() - secondN.doubleValue());
        }
    }

    public void toString(StringBuffer sbf) {
        getFirstExp().toString(sbf);
        sbf.append("-");
        getSecondExp().toString(sbf);
    }


}
