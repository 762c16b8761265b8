/*
 * Runs a sequence of expressions in order against one shared context and returns the value of the
 * last part run. An empty sequence gives null. Parts are appended with putAExpression, and
 * toString joins them back with semicolons.
 */
package com.syvalor.exp;

import com.syvalor.exp.flow.BreakFlowExp;
import com.syvalor.exp.flow.ContinueFlowExp;

import java.util.ArrayList;

/**
 * 复合表达式,即,一行有多个表达式，用;来分隔，每行最后一个表达式的计算值，作为整行表达式的值
 */
public class ComplexExpression extends Expression {
	private static final long serialVersionUID = 1L;

	private ArrayList<Expression> expList = new ArrayList<Expression>();

	@Override
	protected Object getResultImpl(ExpContext context) {
		Object retVal = null;
		for (int i = 0; i < expList.size(); i++) {
			Expression expTmp = expList.get(i);
			retVal = expTmp.getResult(context);
			// A break or continue, also one reached inside an if, ends this line at once and its
			// value is returned without running later parts.
			if ((retVal instanceof BreakFlowExp) || (retVal instanceof ContinueFlowExp)) {
				return retVal;
			}
		}
		return retVal;
	}

	public void putAExpression(Expression exp) {
		expList.add(exp);
	}
	public Object clone() {
		// super.clone copies the list reference only, so the list is rebuilt from cloned parts;
		// otherwise the copy and the original would share and change the same parts.
		Object obj = super.clone();
		ArrayList<Expression> newList = new ArrayList<Expression>(expList.size());
		for(int i=0;i<expList.size();i++) {
			Expression exp = expList.get(i);
			newList.add((Expression)exp.clone());
		}
		((ComplexExpression)obj).expList = newList;
		return obj;
	}

	public void toString(StringBuffer sbf) {
		for (int i = 0; i < expList.size(); i++) {
			if (i > 0) {
				sbf.append(";");
			}
			Expression expTmp = expList.get(i);
			expTmp.toString(sbf);
		}
	}

	public ArrayList<Expression> getExpList() {
		return expList;
	}
	
	

}
