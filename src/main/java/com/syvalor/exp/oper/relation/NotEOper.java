/*
 * Tests inequality: nulls match only each other, and after that Object.equals and then the string
 * forms decide, with no BigDecimal numeric step.
 */
package com.syvalor.exp.oper.relation;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

public class NotEOper extends RelationOper {

	private static final long serialVersionUID = 1L;

	protected Object getResultImpl(ExpContext context) {
		Expression firstExp = getFirstExp();
		Expression secondExp = getSecondExp();

		Object firstO = firstExp.getResult(context);
		Object secondO = secondExp.getResult(context);
		if (firstO == null) {
			if (secondO == null)
				return Boolean.FALSE;
			else
				return Boolean.TRUE;
		}
		if (firstO.equals(secondO)) {
			return Boolean.FALSE;
		}
		String firstS = String.valueOf(firstO);
		String sencodS = String.valueOf(secondO);

		// Values of different types with the same string form count as equal, so Integer 10 !=
		// Long 10 yields FALSE.
		if (firstS.equals(sencodS))
			return Boolean.FALSE;
		return Boolean.TRUE;
	}

	@Override
	public String getRelationOperName() {
		return "!=";
	}

}
