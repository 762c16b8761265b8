/*
 * Negates the boolean result of its single operand and prints as ! directly before that operand.
 */
package com.syvalor.exp.oper.logic;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

public class NotOper extends LogicOper {

	private static final long serialVersionUID = 1L;

	protected Object getResultImpl(ExpContext context) {
		Expression firstExp = getFirstExp();
		Boolean firstB = firstExp.getBooleanResult(context);
		if (firstB == false)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * Returns 13, the highest of the logic operators, above AndOper's 12.
	 */
	public int getPriority() {
		return 13;
	}

	/**
	 * NotOper is the only one of the three logic operators that overrides this, returning false.
	 */
	@Override
	public boolean needExistOperNum() {
		return false;
	}

	public void toString(StringBuffer sbf) {
		sbf.append("!");
		getFirstExp().toString(sbf);
	}

	@Override
	public String getLogicOperName() {
		return "!";
	}

}
