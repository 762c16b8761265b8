/*
 * Wraps a literal true or false as an expression whose value is a fixed Boolean, so it is the same
 * on every evaluation.
 */
package com.syvalor.exp;

public class BooleanExpression extends Expression {
	private static final long serialVersionUID = 1L;

	public static boolean isBoolStr(String str) {
		if ("true".equals(str) || "false".equals(str)) {
			return true;
		}
		return false;
	}

	private Boolean b;

	public BooleanExpression(String boolStr) {
		// Boolean.valueOf gives true only for the text true in any letter case; any other text, or
		// null, gives false.
		b = Boolean.valueOf(boolStr);
	}

	@Override
	protected Object getResultImpl(ExpContext context) {
		return b;
	}

	/**
	 * 获取该对象所代表的原文
	 */
	@Override
	public String getStringResult(ExpContext context) {
		return b.toString();
	}

	@Override
	public void toString(StringBuffer sbf) {
		sbf.append(b.toString());
	}

}
