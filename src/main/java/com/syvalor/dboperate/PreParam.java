/*
 * Holds one prepared-statement parameter as a value plus a java.sql.Types code. Primitive
 * constructors wrap the value in a NumWrapObj and take the type from it. Number arguments are
 * mapped to a type code by their runtime class. setTypeAndObj and the setters allow any pairing.
 */
package com.syvalor.dboperate;

import com.syvalor.dboperate.jdbc.NumWrapObj;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Types;

/**
 * 预处理语句数据信息
 * <br>用于存储预处理语句的数据片断
 */
public final class PreParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private Object obj;
	private int type;


	public PreParam() {}

	public PreParam(Object obj, int type) {
		this.obj = obj;
		this.type = type;
	}
	private void setByNumWrapObj(NumWrapObj wrapObj) {
		// obj keeps the NumWrapObj wrapper itself, not the unwrapped primitive, and type is
		// whatever the wrapper reports.
		setObj(wrapObj);
		setType(wrapObj.getType());
	}
	public PreParam(byte b) {
		NumWrapObj wrapObj = new NumWrapObj(b);
		setByNumWrapObj(wrapObj);
	}
	public PreParam(short s) {
		NumWrapObj wrapObj = new NumWrapObj(s);
		setByNumWrapObj(wrapObj);
	}
	public PreParam(int i) {
		NumWrapObj wrapObj = new NumWrapObj(i);
		setByNumWrapObj(wrapObj);
	}
	public PreParam(long l) {
		NumWrapObj wrapObj = new NumWrapObj(l);
		setByNumWrapObj(wrapObj);
	}
	public PreParam(float f) {
		NumWrapObj wrapObj = new NumWrapObj(f);
		setByNumWrapObj(wrapObj);
	}
	public PreParam(double d) {
		NumWrapObj wrapObj = new NumWrapObj(d);
		setByNumWrapObj(wrapObj);
	}
	/**
	 * Overload choice matters: new PreParam(5) takes the int constructor and stores a NumWrapObj,
	 * while new PreParam(Integer.valueOf(5)) comes here and stores the Integer with type INTEGER.
	 */
	public PreParam(Number num) {
		setValue(num);
	}
	public PreParam(NumWrapObj wrapObj) {
		setValue(wrapObj);
	}
	public void setValue(NumWrapObj wrapObj) {
		setByNumWrapObj(wrapObj);
	}
	/**
	 * Only the seven listed classes are accepted; for example, a Long gives BIGINT. Any other
	 * Number, such as BigInteger, throws IllegalArgumentException. A null reaches the else branch,
	 * where num.getClass() throws NullPointerException.
	 */
	public void setValue(Number num) {
		if(num instanceof Integer) {
			type = Types.INTEGER;
		} else if(num instanceof Long) {
			type = Types.BIGINT;
		} else if(num instanceof Short) {
			type = Types.SMALLINT;
		} else if(num instanceof Double) {
			type = Types.DOUBLE;
		}else if(num instanceof Float) {
			type = Types.FLOAT;
		}else if(num instanceof Byte) {
			type = Types.TINYINT;
		}else if(num instanceof BigDecimal) {
			type = Types.DECIMAL;
		} else {
			throw new IllegalArgumentException("not support type:"
					+ num.getClass().getName());
		}
		obj = num;
	}
	/**
	 * @param type
	 * @param obj
	 */
	public void setTypeAndObj(int type, Object obj) {
		this.type = type;
		this.obj = obj;
	}
	/**
	 * @return Returns the obj.
	 */
	public Object getObj() {
		return obj;
	}
	/**
	 * @param obj The obj to set.
	 */
	public void setObj(Object obj) {
		this.obj = obj;
	}
	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}
	/**
	 * @param type The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Writes a single line with no trailing newline; for example, Integer 7 with Types.INTEGER
	 * gives "SqlType:4", a tab, then "Value:7".
	 */
	public void toString(Writer sbf)throws IOException {
		sbf.append("SqlType:").append(String.valueOf(type)).append("\t");
		sbf.append("Value:").append(String.valueOf(obj));
	}
	public String toString(){
		StringWriter sbf = new StringWriter(30);
		try {
			toString(sbf);
		} catch (IOException e) {
			// StringWriter does no real I/O; this catch exists only because toString(Writer)
			// declares IOException.
			throw new RuntimeException(e);
		}
		return sbf.toString();
	}
}
