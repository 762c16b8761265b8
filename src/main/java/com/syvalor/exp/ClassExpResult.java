/*
 * Carries a Class that VarExp returns when a name resolves to a class.
 */
package com.syvalor.exp;

public class ClassExpResult {
	private Class<?> cls;

	public ClassExpResult(Class<?> cls) {
		this.cls = cls;
	}

	public Class<?> getCls() {
		return cls;
	}
}
