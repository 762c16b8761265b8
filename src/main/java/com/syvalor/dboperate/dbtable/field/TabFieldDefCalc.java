package com.syvalor.dboperate.dbtable.field;

import com.syvalor.dboperate.dbtable.DBTableRow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A calculated column. Its value comes from calling a static method named by mthd on the class
 * named by cls, with the row and the field name as arguments, and the result is written back into
 * the row.
 */
public class TabFieldDefCalc extends TabFieldDef {
	private static final long serialVersionUID = 1L;
	private String cls;
	private String mthd;
	/**
	 * Resolved on the first calcIt call and reused afterwards, so changing cls or mthd later has
	 * no effect.
	 */
	private Method method;
	/**
	 * Package-private; code outside the package obtains instances through newInstance or
	 * TabFieldDef's factories.
	 */
	TabFieldDefCalc() {
		type = TabFieldDef.FIELDTYPE_CAL;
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
	 * The class is loaded through the thread's context class loader, and the method must take
	 * (DBTableRow, String). It is invoked with a null target, so it must be static. A result that
	 * is not a String fails the cast. Checked reflection exceptions are wrapped in
	 * RuntimeException.
	 */
	public String calcIt(DBTableRow tabRow,String fieldName){
		try{
			if (method==null){
				Class<?> classVar = (Class<?>)Thread.currentThread().getContextClassLoader().loadClass(cls);
				Class []parameterTypes=new Class[2];
				parameterTypes[0]=DBTableRow.class;
				parameterTypes[1]=String.class;
				method = classVar.getMethod(mthd,parameterTypes);
			}
			Object[] objs={tabRow,fieldName};
			String s = (String)method.invoke(null,objs);
			// Stores the computed string in the row before returning it.
			tabRow.setFieldValue(fieldName, s);
			return s;
		}catch(InvocationTargetException e){
			throw new RuntimeException(e);
		}catch(IllegalAccessException e){
			throw new RuntimeException(e);
		}catch(NoSuchMethodException e) {
			throw new RuntimeException(e);
		}catch(ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	public static TabFieldDefCalc newInstance(TabFieldDef def) {
		TabFieldDefCalc instance = new TabFieldDefCalc();
		instance.assignFrom(def);
		return instance;
	}
	public String toString(){
		String s = super.toString();
		s += "\nCalculate:class:"+cls+";method:"+mthd;
		return s; 
	}

}
