package com.syvalor.dboperate.dbtable.field;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A column derived from another value. makeIt passes one source string to a static method named by
 * mthd on the class named by cls. dependedField only records the other field's name and is not
 * read inside this class.
 */
public class TabFieldDefDep extends TabFieldDef {
	private static final long serialVersionUID = 1L;
	private String cls;
	private String mthd;
	private String dependedField;
	/**
	 * Resolved on the first makeIt call and cached, so later changes to cls or mthd are ignored.
	 */
	private Method method;
	TabFieldDefDep() {
		type = TabFieldDef.FIELDTYPE_DEPEND;
	}
	public String getCls() {
		return cls;
	}
	public void setCls(String cls) {
		this.cls = cls;
	}
	public String getMthd() {
		return mthd;
	}
	public void setMthd(String mthd) {
		this.mthd = mthd;
	}
	/**
	 * Looks up a static method taking a single String through the context class loader and invokes
	 * it with a null target. The result is turned into text with toString, so a null return throws
	 * NullPointerException. Checked reflection exceptions are rethrown as RuntimeException.
	 */
	public String makeIt(String srcStr){
		try{
			if (method==null){
				Class<?> classVar = (Class<?>)Thread.currentThread().getContextClassLoader().loadClass(cls);
				Class []parameterTypes=new Class[1];
				parameterTypes[0]= String.class;
				method = classVar.getMethod(mthd,parameterTypes);
			}
			Object[] objs={srcStr};
			return method.invoke(null,objs).toString();
		}catch(IllegalAccessException e){
			throw new RuntimeException(e);
		}catch(InvocationTargetException e){
			throw new RuntimeException(e);
		}catch(NoSuchMethodException e) {
			throw new RuntimeException(e);
		}catch(ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	public static TabFieldDefDep newInstance(TabFieldDef def) {
		TabFieldDefDep instance = new TabFieldDefDep();
		instance.assignFrom(def);
		return instance;
	}
	public String getDependedField() {
		return dependedField;
	}
	public void setDependedField(String dependedField) {
		this.dependedField = dependedField;
	}

}
