/*
 * Adds the numeric results of all operands from left to right, keeping BigDecimal only while both
 * the running total and the next operand are BigDecimal.
 */
package com.syvalor.exp.oper.fn;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.math.BigDecimal;

public class SumFnOper extends GlobalFnOper{
	private static final long serialVersionUID = 1L;

	@Override
	protected Object getResultImpl(ExpContext context) {
		Number num = getFirstExp().getNumberResult(context);
		for (int i = 1; i < operExpList.size(); i++) {
			Expression exp = operExpList.get(i);
			Number other = exp.getNumberResult(context);
			
			if (num instanceof BigDecimal&&other instanceof BigDecimal) {
				num = ((BigDecimal) num).add((BigDecimal)other);
			} else {
				// Any other pairing switches to Double, and the total stays Double: BigDecimal 1.5
				// plus Integer 2 gives Double 3.5, then adding BigDecimal 3.5 gives Double 7.0.
				num = new Double(num.doubleValue() + other.doubleValue());
			}
		}
		return num;
	}

	@Override
	public String getFunctionName() {
		return "sum";
	}

}
