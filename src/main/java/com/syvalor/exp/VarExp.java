/*
 * Named variable node that reads and writes its name in the context. When the context has no such
 * variable, it tries to load a class of that name from java.lang and then java.util through the
 * thread's context class loader, returning a ClassExpResult. If neither the variable nor a class
 * is found, the context throws its not-found error.
 */
package com.syvalor.exp;

import java.math.BigDecimal;

/**
 * 变量表达式
 */
public class VarExp extends Expression {
	private static final long serialVersionUID = 1L;

	private String varName;

	public VarExp(String varName) {
		this.varName = varName;
	}

	public boolean exists(ExpContext context) {
		return context.hasVar(varName);
	}

	/**
	 * The first match wins: Math loads java.lang.Math, while HashMap misses in java.lang and loads
	 * java.util.HashMap.
	 */
	private Object calcAsClass() {
		ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
		String[] prePackageArr = new String[] { "java.lang.", "java.util." };
		for (int i = 0; i < prePackageArr.length; i++) {
			String fullClsName = prePackageArr[i] + varName;
			try {
				Class<?> cls = clsLoader.loadClass(fullClsName);
				return new ClassExpResult(cls);
			} catch (ClassNotFoundException e) {
				// 当前包下没有该类,继续尝试下一个包
			}
		}
		return null;
	}

	@Override
	protected Object getResultImpl(ExpContext context) {
		if (context == null) {
			throw new RuntimeException("ExpContext is null;but need it!");
		}
		if (!exists(context)) { // 变量未找到,则去找类
			Object clssRst = calcAsClass();
			if (clssRst != null) {
				return clssRst;
			}
		}
		return context.getVarValue(varName);
	}

	public void setResult(ExpContext context, Object result) {
		context.setVarValue(varName, result);
	}

	public void toString(StringBuffer sbf) {
		sbf.append(varName);
	}

	public String getVarName() {
		return varName;
	}

	/**
	 * A null value gives 0 directly; otherwise the base conversion runs, which evaluates the
	 * variable a second time.
	 */
	public Number getNumberResult(ExpContext context) {
		Object obj = getResult(context);
		if (obj != null) {
			return super.getNumberResult(context);
		} else {
			return new BigDecimal(0);
		}
	}

}
