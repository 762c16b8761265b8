/*
 * Evaluates logical AND with short-circuiting, so the second operand is evaluated only when the
 * first is true.
 */
package com.syvalor.exp.oper.logic;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

public class AndOper extends LogicOper {

	private static final long serialVersionUID = 1L;

	protected Object getResultImpl(ExpContext context) {
		Expression firstExp = getFirstExp();
		Expression secondExp = getSecondExp();
		if (firstExp.getBooleanResult(context) == false)
			return Boolean.FALSE;
		else {
			if (secondExp.getBooleanResult(context))
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
	}

	/**
	 * Returns 12, above the default 10 that LogicOper gives OrOper and below NotOper's 13.
	 */
	public int getPriority() {
		return 12;
	}

	@Override
	public String getLogicOperName() {
		return "&&";
	}

}
