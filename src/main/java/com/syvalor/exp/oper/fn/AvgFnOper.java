/*
 * Averages all operands by summing them in order and dividing the sum by the operand count through
 * DivOper.divImpl.
 */
package com.syvalor.exp.oper.fn;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.oper.arth.DivOper;

import java.math.BigDecimal;

/**
 * 平均值
 *
 */
public class AvgFnOper extends GlobalFnOper {
        private static final long serialVersionUID = 1L;

        protected Object getResultImpl(final ExpContext context) {
            Number  number = getFirstExp().getNumberResult(context);

            int cnt = operExpList.size();

            for (int i = 1; i < cnt; i++) {
                Expression exp = operExpList.get(i);
                Number other = exp.getNumberResult(context);

                // Once a non-BigDecimal term enters, the running sum becomes a Double and stays
                // one for the remaining terms.
                if (number instanceof BigDecimal && other instanceof BigDecimal) {
                    number = ((BigDecimal)number).add((BigDecimal)other);
                } else {
                    number = new Double(number.doubleValue() + other.doubleValue());
                }
            }

            // avg(1,2) divides 3 by 2 and gives BigDecimal 1.5; avg(1,2,2) needs 5/3, which does
            // not terminate, so divImpl returns a Double.
            return DivOper.divImpl(number, new BigDecimal(cnt));
        }

        public String getFunctionName() {
            return "avg";
        }

}
