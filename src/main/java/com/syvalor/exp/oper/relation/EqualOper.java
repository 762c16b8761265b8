/*
 * Tests equality loosely. Two nulls are equal; otherwise Object.equals is tried first. BigDecimal
 * values are then compared numerically, and finally both sides are compared as strings.
 */
package com.syvalor.exp.oper.relation;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.NumVarExp;

import java.math.BigDecimal;

/**
 * 相等运算
 */
public class EqualOper extends RelationOper {

	private static final long serialVersionUID = 1L;

	protected Object getResultImpl(ExpContext context) {
		Expression firstExp = getFirstExp();
		Expression secondExp = getSecondExp();

		Object firstO = firstExp.getResult(context);
		Object secondO = secondExp.getResult(context);
		// A null first operand equals only a null second operand.
		if (firstO == null) {
			if (secondO == null)
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		// 若equals成立则返回true,否则继续向下判断
		if (firstO.equals(secondO))
			return Boolean.TRUE;
		// Reached only after equals failed, so a null second operand cannot match.
		if (secondO == null)
			return Boolean.FALSE;

		// 都是字符串进行比较
		String firstS = String.valueOf(firstO);
		String sencodS = String.valueOf(secondO);

		// 有一方是bigdecimal的进行数字比较.
		// 统一使用bigdecimal进行比较(主要处理 10.00 == 10的情况)
		if (firstO instanceof BigDecimal) {
			BigDecimal firstDec = (BigDecimal) firstO;
			// bigdecimal进行比较
			if (secondO instanceof BigDecimal) {
				// compareTo ignores scale, unlike BigDecimal.equals, so 10.00 and 10 compare as 0
				// and give TRUE.
				return new Boolean(firstDec
						.compareTo((BigDecimal) secondO) == 0);
			}
			// 若第二个为数字
			else if (NumVarExp.numPattern.matcher(sencodS).matches()) {
				// The other side counts as a number only if its string form matches
				// NumVarExp.numPattern; otherwise evaluation falls through to the string
				// comparison.
				return new Boolean(firstDec
						.compareTo(new BigDecimal(sencodS)) == 0);
			}
		} else if (secondO instanceof BigDecimal) {
			BigDecimal secondDec = (BigDecimal) secondO;
			if (NumVarExp.numPattern.matcher(firstS).matches()) {
				return new Boolean(secondDec.compareTo(new BigDecimal(
						firstS)) == 0);
			}
		}

		// The string fallback makes Integer 10 equal Long 10: equals fails across the two types,
		// but both print as 10.
		if (firstS.equals(sencodS))
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	@Override
	public String getRelationOperName() {
		return "==";
	}

}
