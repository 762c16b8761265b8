/*
 * Base class for the comparison operators. getInstance turns a token into a new operator instance
 * through parallel token and class arrays, and toString prints operand, symbol and operand with no
 * spaces.
 */
package com.syvalor.exp.oper.relation;

import com.syvalor.exp.Expression;
import com.syvalor.exp.oper.Operator;

abstract public class RelationOper extends Operator {
	private static final long serialVersionUID = 1L;
	public static final int PRI_RELATION = 20;
	/**
	 * Each token must sit at the same index as its class in RELATION_CLSARR, so both arrays must
	 * change together.
	 */
	protected static final String[] RELATION_TOKEN_ARR = { "==", "!=", ">",
			">=", "<", "<=" };
	protected static final Class[] RELATION_CLSARR = { EqualOper.class,
			NotEOper.class, GreatOper.class, GEOper.class, LessOper.class,
			LEOper.class, };

	/**
	 * The default of 20 is kept by == and !=; the four ordering operators override it with 21.
	 */
	public int getPriority() {
		return PRI_RELATION;
	}

	public static RelationOper getInstance(String relationToken) {
		for (int i = 0; i < RELATION_TOKEN_ARR.length; i++) {
			if (RELATION_TOKEN_ARR[i].equals(relationToken)) {
				Class fnClss = RELATION_CLSARR[i];
				try {
					return (RelationOper) fnClss.newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		// Tokens are matched exactly, so an unknown token, or one with surrounding spaces, throws
		// here.
		throw new RuntimeException("unsupported relationToken:" + relationToken);
	}

	abstract public String getRelationOperName();

	public void toString(StringBuffer sbf) {
		getFirstExp().toString(sbf);
		sbf.append(getRelationOperName());
		getSecondExp().toString(sbf);
	}

}
