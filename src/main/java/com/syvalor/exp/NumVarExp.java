/*
 * Numeric literal node that converts its input once, in the constructor, and returns the same
 * Number on every evaluation.
 */
package com.syvalor.exp;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * 数字变量,标准的,如123.4,-344
 */
public class NumVarExp extends Expression {
	private static final long serialVersionUID = 1L;

	public static Pattern intPattern = Pattern.compile("^\\d+$");
	/**
	 * Accepts an optional sign, digits and an optional fraction, such as -344 or 123.4, but not .5
	 * or 1. (a trailing dot).
	 */
	public static Pattern numPattern = Pattern.compile("^[-\\+]?\\d+(\\.\\d+)?$");
	public static Number getNumber(Object numObj){
		if (numObj != null && !"".equals(numObj)) {
			if (numObj instanceof BigDecimal) {
				return (BigDecimal) numObj;
			} else if (numObj instanceof Number) {
				if (numObj instanceof Double || numObj instanceof Float) {
					return new Double(((Number) numObj).doubleValue());
				} else {
					// Non-floating numbers go through their text, so a Long such as 10 becomes
					// BigDecimal 10 with scale zero; text such as 12.50 keeps a scale of 2.
					return new BigDecimal(((Number) numObj).toString());
				}
			}
			return new BigDecimal(String.valueOf(numObj));
		} else {
			return new BigDecimal(0);
		}
	}
	private Number num;
	public NumVarExp(Object numStr){
		num = getNumber(numStr);
	}
	@Override
	protected Object getResultImpl(ExpContext context) {
		return num;
	}
	@Override
	public Number getNumberResult(ExpContext context){
		return num;
	}
	public void toString(StringBuffer sbf){
		sbf.append(num);
	}

}
