/*
 * Returns the absolute value of the single operand under the name "abs"; a BigDecimal keeps its
 * scale, so -1.50 becomes 1.50, and other values go through Math.abs on a Double.
 */
package com.syvalor.exp.oper.fn;

import com.syvalor.exp.ExpContext;

import java.math.BigDecimal;

/**
 * 绝对值
 * 
 */
public class AbsFnOper extends GlobalFnOper {
    private static final long serialVersionUID = 1L;

    protected Object getResultImpl(final ExpContext context) {
        Number num = getFirstExp().getNumberResult(context);

        if (num instanceof BigDecimal) {
            return ((BigDecimal) num).abs();
        } else {
            return new Double(Math.abs((Double) num));
        }
    }

    public String getFunctionName() {
        return "abs";
    }

}
