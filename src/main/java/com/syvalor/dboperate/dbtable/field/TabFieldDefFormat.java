package com.syvalor.dboperate.dbtable.field;

import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.jdbc.SQLObjTransform;
import com.syvalor.util.DBOperUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * A column displayed through formatting. formatIt either applies formatStr to numeric and date
 * values, or calls a static formatter method named by fcls and fmthd.
 */
public class TabFieldDefFormat extends TabFieldDef {
	private static final long serialVersionUID = 1L;
	private String formatStr;
	private String fcls;
	private String fmthd;
	/**
	 * Caches the formatter method found from fcls and fmthd on first use.
	 */
	private Method method;
	TabFieldDefFormat() {
		type = TabFieldDef.FIELDTYPE_FORMAT;
	}
	public String getFcls() {
		return fcls;
	}
	public void setFcls(String fcls) {
		this.fcls = fcls;
	}
	public String getFmthd() {
		return fmthd;
	}
	public void setFmthd(String fmthd) {
		this.fmthd = fmthd;
	}
	public String getFormatStr() {
		return formatStr;
	}
	public void setFormatStr(String formatStr) {
		this.formatStr = formatStr;
	}
	
	public static TabFieldDefFormat newInstance(TabFieldDef def) {
		TabFieldDefFormat instance = new TabFieldDefFormat();
		instance.assignFrom(def);
		return instance;
	}
	/**
	 * A non-empty formatStr takes precedence over fcls and fmthd. With no formatStr and either
	 * fcls or fmthd blank, the raw field value is returned. With no formatStr and both set, the
	 * static (DBTableRow, String) method is invoked and its result's toString is returned.
	 */
	public String formatIt(DBTableRow tabRow,String fieldName){
		int fieldIndex = tabRow.getColInfor().indexOf(fieldName);
		if ((formatStr==null)||(formatStr.equals(""))){
			if ((fcls==null)||(fcls.equals(""))
					||(fmthd==null)||(fmthd.equals("")))
			return tabRow.getFieldValue(fieldIndex);
			try{
				if (method==null){
					Class<?> classVar = (Class<?>)Thread.currentThread().getContextClassLoader().loadClass(fcls);
					Class []parameterTypes=new Class[2];
					parameterTypes[0]=DBTableRow.class;
					parameterTypes[1]=String.class;
					method = classVar.getMethod(fmthd,parameterTypes);
				}
				Object[] objs={tabRow,fieldName};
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
		// With a pattern set, a null value formats to an empty string instead of reaching the
		// converters.
		Object obj = tabRow.getFieldObject(fieldIndex);
		if (obj==null)
			return "";
		int dataType = tabRow.getColInfor().getType(fieldIndex);
		switch (dataType){
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
			// NUMERIC, DECIMAL, FLOAT, REAL and DOUBLE values are converted to double and
			// formatted with the pattern.
			case java.sql.Types.DOUBLE:{
				double d = SQLObjTransform.toDouble(obj);
				return DBOperUtil.numToString(d, formatStr);
			}
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			// Date and time values are cast to java.util.Date, which java.sql.Date, Time and
			// Timestamp all extend.
			case java.sql.Types.TIMESTAMP:{
				return DBOperUtil.dateToString((Date)obj,formatStr);
			}
			// Other column types ignore the pattern and return the plain field value.
			default:
				return tabRow.getFieldValue(fieldIndex);
		}
	}
	public String toString(){
		String s = super.toString();
		s += "\nformatStr:"+formatStr;
		s += "\nformatClass:"+fcls+"\tformatMethod:"+fmthd;
		return s; 
	}
}
