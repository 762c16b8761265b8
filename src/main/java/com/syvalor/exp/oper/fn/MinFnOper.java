/*
 * Returns the smallest of all operands by folding minImpl over them left to right, starting with
 * the first, so a single operand is returned unchanged.
 */
package com.syvalor.exp.oper.fn;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.math.BigDecimal;

/**
 * 最小值
 *
 */
public class MinFnOper extends GlobalFnOper {
        private static final long serialVersionUID = 1L;

        /**
         * @param num 一个值
         * @param other 另一个值
         * @return Number 最小值
         */
        public static Number minImpl(Number num, final Number other) {
            if (num instanceof BigDecimal && other instanceof BigDecimal) {
                // Two BigDecimals are compared by value through BigDecimal.min, which keeps their
                // exact form and scale.
                num = ((BigDecimal)num).min((BigDecimal)other);
            } else {
                // Mixed types are compared as doubles, so min(BigDecimal 5, Double 2.5) returns
                // Double 2.5; on a tie the BigDecimal operand is kept, so min(Double 3.0,
                // BigDecimal 3) returns BigDecimal 3.
                int compare = Double.compare(num.doubleValue(), other.doubleValue());
                if (compare > 0) {
                    num = other;
                } else if (compare == 0) {
                    if (!(num instanceof BigDecimal) && other instanceof BigDecimal) {
                        num = other;//num, other相等时按精度更高的为minValue, 即other可能性大
                    }
                }
            }
            return num;
        }

        protected Object getResultImpl(final ExpContext context) {
            Number  num = getFirstExp().getNumberResult(context);

            for (int i = 1; i < operExpList.size(); i++) {
                Expression exp = operExpList.get(i);
                Number other = exp.getNumberResult(context);
                
                num = minImpl(num, other);
            }

            return num;
        }

        public String getFunctionName() {
            return "min";
        }

}
