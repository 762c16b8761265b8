/*
 * Holds evaluation variables in a lazily created map and counts how deeply evaluations are nested
 * so that a time limit can be enforced. Expression.getResult brackets every evaluation with
 * enterScriptCalc and exitScriptCalc, so the two calls must stay paired. The outermost entry
 * records the start time, and nested entries compare the elapsed time against getAllowCalcTime.
 */
package com.syvalor.exp;

import java.util.HashMap;

public class ExpContext {

	protected HashMap<Object, Object> varMap;

	public boolean hasVar(String varName) {
		if (varMap != null && varMap.containsKey(varName)) {
			return true;
		} else {
			return false;
		}
	}

	public Object getVarValue(String varName) {
		// containsKey is tested rather than a null from get, so a variable set to null returns
		// null instead of throwing.
		if (varMap != null && varMap.containsKey(varName)) {
			return varMap.get(varName);
		} else {
			throw new RuntimeException("not found var:" + varName);
		}
	}

	public void setVarValue(String varName, Object varValue) {
		if (varMap == null) {
			varMap = new HashMap<Object, Object>();
		}
		varMap.put(varName, varValue);
	}

	/**
	 * 给不可覆盖的值保存而用
	 * 
	 * @param varName
	 * @param varValue
	 */
	public void pushVarValue(String varName, Object varValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 给不可覆盖的值保存而用
	 * 
	 * @param varName
	 * @return
	 */
	public Object popVarValue(String varName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 允许计算的时间
	 * 
	 * @return
	 */
	public long getAllowCalcTime() {
		return 300000; // 5分钟
	}

	protected int deep;
	protected long startTime;

	public void enterScriptCalc() {
		deep++;
		if (deep > 1) { // 是子计算,则需要判断耗时
			long currTime = System.currentTimeMillis();
			if ((currTime - startTime) >= getAllowCalcTime()) {
				String msg = "this script is running too long!";
				throw new RuntimeException(msg);
			}
		} else {
			// Only the outermost call stamps the start time, so the limit covers the whole
			// top-level run; for example, a nested entry made 300000 ms or more after that start
			// throws.
			startTime = System.currentTimeMillis();
		}
	}

	public void exitScriptCalc() {
		deep--;
		if (deep == 0) {
			startTime = 0;
		}
	}
}
