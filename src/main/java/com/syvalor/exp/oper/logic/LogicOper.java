/*
 * Base class for the logic operators. getInstance maps a token to a new operator instance through
 * two parallel arrays, and toString prints the two operands around getLogicOperName with no
 * spaces.
 */
package com.syvalor.exp.oper.logic;

import com.syvalor.exp.Expression;
import com.syvalor.exp.oper.Operator;

abstract public class LogicOper extends Operator {

	private static final long serialVersionUID = 1L;
	public static final int PRI_LOGIC = 10;

	/**
	 * Each token's index must match its class's index in LOGIC_CLSARR, so both arrays must change
	 * together.
	 */
	protected static final String[] LOGIC_TOKEN_ARR = { "!", "&&", "||" };

	protected static final Class[] LOGIC_CLSARR = { NotOper.class,
			AndOper.class, OrOper.class, };

	public int getPriority() {
		return PRI_LOGIC;
	}

	public static LogicOper getInstance(String logicToken) {
		for (int i = 0; i < LOGIC_TOKEN_ARR.length; i++) {
			if (LOGIC_TOKEN_ARR[i].equals(logicToken)) {
				Class fnClss = LOGIC_CLSARR[i];
				try {
					// A new instance is created on every call; an unknown token reaches the throw
					// below.
					return (LogicOper) fnClss.newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("unsupported logicToken:" + logicToken);
	}

	abstract public String getLogicOperName();

	@Override
	public void toString(StringBuffer sbf) {
		getFirstExp().toString(sbf);
		sbf.append(getLogicOperName());
		getSecondExp().toString(sbf);
	}

}
