/*
 * Tests first > second. Strings are compared when either operand is a non-null non-Number; numbers
 * are compared otherwise.
 */
package com.syvalor.exp.oper.relation;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;

import java.math.BigDecimal;

public class GreatOper extends RelationOper {

	private static final long serialVersionUID = 1L;

	protected Object getResultImpl(ExpContext context) {
		Expression firstExp = getFirstExp();
		Expression secondExp = getSecondExp();

		Object firstO = firstExp.getResult(context);
		Object secondO = secondExp.getResult(context);
		// String ordering is lexicographic, and a null side becomes the text null, so b > abc
		// gives TRUE because b sorts after a.
		if ((firstO != null && (!(firstO instanceof Number)))
				|| (secondO != null && (!(secondO instanceof Number)))) {
			String firstS = String.valueOf(firstO);
			String secondS = String.valueOf(secondO);
			int compare = firstS.compareTo(secondS);
			if (compare > 0)
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		} else {
			// Both operand expressions are evaluated a second time here through getNumberResult.
			Number firstN = firstExp.getNumberResult(context);
			Number secondN = secondExp.getNumberResult(context);
			if (firstN instanceof BigDecimal && secondN instanceof BigDecimal) {
				// compareTo ignores scale, so BigDecimal 2.00 > 2 compares as 0 and gives FALSE.
				int compare = ((BigDecimal) firstN)
						.compareTo((BigDecimal) secondN);
				if (compare > 0)
					return Boolean.TRUE;
				else
					return Boolean.FALSE;
			} else {
				// Mixed types compare as doubles: Integer 2 against BigDecimal 2.0 compares 2.0
				// with 2.0 and gives FALSE.
				int compare = Double.compare(firstN.doubleValue(), secondN
						.doubleValue());
				if (compare > 0)
					return Boolean.TRUE;
				else
					return Boolean.FALSE;
			}
		}

	}

	/**
	 * Returns 21, above the default 20 that == and != keep.
	 */
	public int getPriority() {
		return 21;
	}

	@Override
	public String getRelationOperName() {
		return ">";
	}

}
