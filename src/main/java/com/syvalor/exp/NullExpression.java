/*
 * Represents the null literal: it evaluates to null, prints as null, and returns a number result
 * of zero directly.
 */
package com.syvalor.exp;

import java.math.BigDecimal;

/**
 * 空表达式
 */
public class NullExpression extends Expression {
	private static final long serialVersionUID = 1L;

	@Override
	protected Object getResultImpl(ExpContext context) {
		return null;
	}
	public void toString(StringBuffer sbf) {
		sbf.append("null");
	}
	@Override
	public BigDecimal getNumberResult(ExpContext context){
		return new BigDecimal(0);
	}
}
