/*
 * Carries out a=b for three kinds of left side: a variable, a property access a.p, and an array
 * element a[i]; any other left side throws. The right side is evaluated once and its value is
 * returned, except that a field assignment returns the field's value read back after the store.
 * For fields, setFieldValueByReflect converts BigDecimal numbers and one-character strings to the
 * field's declared type.
 */
package com.syvalor.exp.oper;

import com.syvalor.exp.ClassExpResult;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.VarExp;
import com.syvalor.util.CommonUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Map;

/**
 * a=b结构运算符
 * */
public class AssignOper extends Operator {
	private static final long serialVersionUID = 1L;
	public AssignOper(){}
	/**把rightObj赋值给fld,rightObj可以是任何类型,此表达式负责将它的类型转换成Fld对应的类型
	 * */
	private void setFieldValueByReflect(Field fld,Object leftObj,Object rightObj) throws Exception{
		CommonUtil.chkAndSetFieldAccess(fld);
		Class<?> fldType=fld.getType();
		if(rightObj==null){
			fld.set(leftObj, null);
		}else{
			// A value that is already of the field's type, or of a subtype, is stored directly and
			// skips the conversions below.
			if(fldType.isAssignableFrom(rightObj.getClass())){
				fld.set(leftObj, rightObj);
				return ;
			}
			// A BigDecimal is narrowed with BigDecimal's own conversions, so 3.9 assigned to an
			// int field stores 3 and out-of-range values wrap. Other targets, such as a String
			// field, throw.
			if(rightObj instanceof BigDecimal){
				BigDecimal bd=(BigDecimal)rightObj;
				if(fldType==int.class || fldType==Integer.class){
					rightObj=new Integer(bd.intValue());
				}else if(fldType==short.class || fldType==Short.class){
					rightObj=new Short(bd.shortValue());
				}else if(fldType==long.class || fldType==Long.class){
					rightObj=new Long(bd.longValue());
				}else if(fldType==byte.class || fldType==Byte.class){
					rightObj=new Byte(bd.byteValue());
				}else if(fldType==float.class || fldType==Float.class){
					rightObj=new Float(bd.floatValue());
				}else if(fldType==double.class || fldType==Double.class){
					rightObj=new Double(bd.doubleValue());
				}else{
					throw new RuntimeException("rightObj is Number;unsupport type:"+fldType.getName());
				}
			}else if(fldType==char.class || fldType==Character.class){
				if(!(rightObj instanceof String) || ((String)rightObj).length()!=1)
					throw new RuntimeException("need char;but:"+rightObj.getClass().getName());
				rightObj=new Character(((String)rightObj).charAt(0));
			}else if(fldType==boolean.class){//boolean字段只接受Boolean值
				if(!(rightObj instanceof Boolean))
					throw new RuntimeException("need bool;but:"+rightObj.getClass().getName());
				
			}
			
			fld.set(leftObj, rightObj);
		}
	}
	protected Object getResultImpl(ExpContext context) {
		Expression firstExp= getFirstExp();
		Expression secondExp= getSecondExp();
		if(firstExp instanceof VarExp){
			Object obj=secondExp.getResult(context);
			((VarExp)firstExp).setResult(context,obj);
			return obj;
		}else if(firstExp instanceof ObjPropOper){
			ObjPropOper objProp=(ObjPropOper)firstExp;
			Object javaObj=objProp.getFirstExp().getResult(context);
			if(javaObj==null) throw new RuntimeException(getFirstExp().toString()+" is null!");
			Class<?> cls=null;
			Object leftObj=null;
			// A class result means a static field, so leftObj stays null for fld.set and fld.get.
			if(javaObj instanceof ClassExpResult) {
				cls=((ClassExpResult)javaObj).getCls();
			}else if(javaObj instanceof Map){
				// For a Map, the property name becomes the key and no field lookup happens.
				Object obj=secondExp.getResult(context);
				((Map)javaObj).put(objProp.getPropName(), obj);
				return obj;
			}else{
				cls=javaObj.getClass();
				leftObj=javaObj;
			}
			
			Field fld=ObjPropOper.findFieldInClass(cls, objProp.getPropName());
			if(fld!=null){
				try{
					setFieldValueByReflect(fld,leftObj,secondExp.getResult(context));
					// Returns the stored field value, so an int field given 3.9 yields Integer 3
					// rather than the BigDecimal.
					return fld.get(leftObj);
				}catch(Exception e){
					// Reflection and conversion failures are wrapped in an unchecked
					// RuntimeException.
					throw new RuntimeException(e);
				}
			}else{
				throw new RuntimeException("not get propValue("+objProp.getPropName()
						+") in Class:"+cls.getName());
			}			
		}else if(firstExp instanceof ArraySubOper){
			ArraySubOper arrSub=(ArraySubOper)firstExp;
			Object obj=secondExp.getResult(context);
			return arrSub.setResult(context,obj);
		}
		throw new RuntimeException("AssignOper first exp must be var_expression");
	}
	public void toString(StringBuffer sbf) {
		getFirstExp().toString(sbf);
		sbf.append("=");
		getSecondExp().toString(sbf);
	}
}
