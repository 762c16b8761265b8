/*
 * Base of the expression tree: subclasses compute a raw value in getResultImpl, and getResult
 * wraps each call in the context's depth and time tracking. The string, number and boolean
 * accessors convert that raw value by loose rules in which null and empty text count as zero or
 * false. Each node keeps a parent link, set by the parser, which the walk-up helpers follow to
 * reach the root or the nearest function or condition operator.
 */
package com.syvalor.exp;

import com.syvalor.exp.oper.ConditionOper;
import com.syvalor.exp.oper.fn.FunctionOper;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class Expression implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	protected abstract Object getResultImpl(ExpContext context);

	/**
	 * 获取执行结果,子类都需要实现getResultImpl,而不是getResult
	 * 
	 * @param context
	 * @return
	 */
	public final Object getResult(ExpContext context) {
		// finally keeps enterScriptCalc and exitScriptCalc paired even when evaluation throws, so
		// the context's nesting depth is restored.
		try {
			context.enterScriptCalc();
			return getResultImpl(context);
		} finally {
			context.exitScriptCalc();
		}
	}

	/**
	 * 获取该对象所代表的原文
	 */
	public String getStringResult(ExpContext context) {
		Object retVal = getResult(context);
		return parseString(retVal);
	}

	protected String parseString(Object retVal) {
		if (retVal != null) {
			// The number is built from its text rather than its binary value, so the short digits
			// survive; for example, Double 0.1 yields 0.1 rather than a long binary expansion.
			if ((retVal instanceof Double) || (retVal instanceof Float)) {
				// 避免出现1.2121211E7
				BigDecimal bd = new BigDecimal(retVal.toString());
				return bd.toPlainString();
			} else {
				return String.valueOf(retVal);
			}
		}
		return null;
	}

	protected Number parseNumber(Object result, ExpContext context) {
		// Null and empty text become BigDecimal 0. Double and Float stay Double, Integer, Short,
		// Byte and Long become BigDecimal, and anything else is parsed from its text, which throws
		// NumberFormatException when the text is not numeric.
		if (result != null && !"".equals(result)) {
			if (result instanceof BigDecimal) {
				return (BigDecimal) result;
			} else if (result instanceof Number) {
				if (result instanceof Double || result instanceof Float) {
					return new Double(((Number) result).doubleValue());
				} else if (result instanceof Integer || result instanceof Short || result instanceof Byte) {
					return new BigDecimal(((Number) result).intValue());
				} else if (result instanceof Long) {
					return new BigDecimal(((Number) result).longValue());
				}
			}
			return new BigDecimal(String.valueOf(result));
		} else {
			return new BigDecimal(0);
		}
	}

	/**
	 * 获取该对象所代表的原文的数值型。<br>
	 * 1、null和空字串转成0
	 */
	public Number getNumberResult(ExpContext context) {
		Object result = getResult(context);
		return parseNumber(result, context);
	}

	/**
	 * 返回boolean结果。注意区别于JS中<br>
	 * 1、空字串转成false<br>
	 * 2、数字0转成false,非0转成true
	 */
	public Boolean getBooleanResult(ExpContext context) {
		// BigDecimal is false only when compareTo zero is 0, so 0.00 is false too; any other number
		// is false at 0. Null and "" are false, and any other non-Boolean with non-empty text is true.
		Object result = getResult(context);
		if (result instanceof Boolean) {
			return (Boolean) result;
		} else if (result instanceof BigDecimal) {
			BigDecimal bd = (BigDecimal) result;
			if (bd.compareTo(new BigDecimal(0)) == 0) {
				return Boolean.FALSE;
			} else {
				return Boolean.TRUE;
			}
		} else if (result instanceof Number) {
			return Boolean.valueOf(((Number) result).doubleValue() != 0);
		} else if (result == null) {
			return Boolean.FALSE;
		} else {
			String str = String.valueOf(result);
			if (str.length() > 0) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}
	}

	/**
	 * 表达式执行优先级
	 * 
	 * @return
	 */
	public int getPriority() {
		// The parser climbs past every node whose priority is at least the incoming operator's, so
		// this large default lets it climb above leaves.
		return 1000000;
	}

	protected Expression parentExp;

	public Expression getParentExp() {
		return parentExp;
	}

	public void setParentExp(Expression parentExp) {
		this.parentExp = parentExp;
	}

	/**
	 * Follows parent links until it reaches a node without a parent; the parser returns this node
	 * as the tree's root.
	 */
	public Expression getRootExp() {
		Expression root = this;
		while (root.parentExp != null) {
			root = root.parentExp;
		}
		return root;
	}

	/**
	 * The search starts at this node itself. It returns null when neither the node nor any
	 * ancestor is a FunctionOper, and the parser reports that null as a misplaced comma.
	 */
	public Expression getFnSelfOrParentExp() {
		Expression parent = this;
		while (parent != null) {
			if (parent instanceof FunctionOper) {
				return parent;
			}
			parent = parent.parentExp;
		}
		return null;
	}

	public Expression getConditionSelfOrParentExp() {
		Expression parent = this;
		while (parent != null) {
			if (parent instanceof ConditionOper) {
				return parent;
			}
			parent = parent.parentExp;
		}
		return null;
	}

	public void toString(StringBuffer sbf) {
	}

	/**
	 * Subclasses build their text by appending to one shared buffer; the base version appends
	 * nothing, so a node without an override prints as empty text.
	 */
	public String toString() {
		StringBuffer sbf = new StringBuffer();
		this.toString(sbf);
		return sbf.toString();
	}

	/**
	 * This is a shallow copy, so subclasses that hold mutable children must replace them after
	 * calling it, as ComplexExpression does. Because the class is Cloneable, the catch branch
	 * cannot be reached.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
