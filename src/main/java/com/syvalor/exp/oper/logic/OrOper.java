/*
 * Evaluates logical OR with the default LogicOper priority of 10; because the test uses a
 * short-circuit &&, a true first operand returns TRUE without evaluating the second.
 */
package com.syvalor.exp.oper.logic;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

public class OrOper extends LogicOper {

	private static final long serialVersionUID = 1L;

	protected Object getResultImpl(ExpContext context) {
		Expression firstExp = getFirstExp();
		Expression secondExp = getSecondExp();
		if (firstExp.getBooleanResult(context) == false
				&& secondExp.getBooleanResult(context) == false)
			return Boolean.FALSE;
		else {
			return Boolean.TRUE;
		}
	}

	@Override
	public String getLogicOperName() {
		return "||";
	}

}
