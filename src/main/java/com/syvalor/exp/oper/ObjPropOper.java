/*
 * Evaluates the a.p property access. getResultImpl first tries to read a dotted chain whose
 * leftmost name is not a defined variable as a fully qualified class name. Otherwise it evaluates
 * the object and handles, in order: class results as static access, array length, DBTableObject
 * and Map lookups through preGetResult, and finally reflection by field and then by getter.
 * AssignOper also uses findFieldInClass for field writes.
 */
package com.syvalor.exp.oper;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.exp.ClassExpResult;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.VarExp;
import com.syvalor.exp.oper.fn.ObjFnOper;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.obj.ObjUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**计算一个对象有属性的值,如a.cls;a.class
 * */
public class ObjPropOper extends Operator {
	private static final long serialVersionUID = 1L;
	protected String propName;
	public ObjPropOper(String propName){
		this.propName=propName;
	}
	public static final int PRI_OBJPROP=100;
	@Override
	public int getPriority(){
	    return PRI_OBJPROP;
	}
	public boolean needExistOperNum(){
		return false;
	}
	public String getPropName() {
		return propName;
	}
	
	public void toString(StringBuffer sbf){
		getFirstExp().toString(sbf);
		sbf.append(".");
		sbf.append(getPropName());
	}
	public Expression getObjExp() {
		return getFirstExp();
	}
	
	/**此方法为类扩展使用
	 * */
	protected Object[] preGetResult(Object javaObj,ExpContext context){
		 // Returns a pair: index 0 is Boolean.TRUE when the object was handled here, with its
		 // value at index 1. Boolean.FALSE sends getResultImpl on to reflection.
		 if (javaObj instanceof DBTableObject) {// 如果获取的对象是表结构对象
			 DBTableObject tabObj = (DBTableObject) javaObj;
			 Object result = tabObj.getFieldObject(propName);
		     return new Object[]{Boolean.TRUE,result};
		 }
		 else if (javaObj instanceof Map) {// 如果获取的对象是一个表行(Map)
			 Map<?,?> tabRow = (Map<?,?>) javaObj;
			 Object result = tabRow.get(propName);
		     return new Object[]{Boolean.TRUE,result};
		 }
		return new Object[]{Boolean.FALSE,null};//表示未处理，继续交由java反射处理
	}
	
	/**
	 * Searches declared fields of any visibility, walking up the superclasses, and returns null
	 * when no class in the chain declares the name.
	 */
	public static Field findFieldInClass(Class<?> objCls,String propName){
	  try{
		  return objCls.getDeclaredField(propName);
	  }catch(NoSuchFieldException e){
		  Class<?> superCls= objCls.getSuperclass();
		  if(superCls!=null){
			  //如果自身类中没有该属性,就到父类中查找(Object的父类是null)
			  return findFieldInClass(superCls,propName);
		  }else{
			  return null;
		  }  
	  }catch(Exception e){
		  throw new RuntimeException("not get propValue("+propName+")"+e.getMessage());
	  }
	}
	private Object calcByJavaReflect(Class<?> objCls,Object javaObj,ExpContext context){
		 //我们应该先找fld,然后再找,getXXX的方法,因为一般模型对象都是属性的封装,他们的定义一定是属性(并且这样效率要高一些)
		//当javaObj为null时,我们认为它是class类的静态属性
		if(javaObj==null && this.propName.equals("class")){
			// A null object means a class result, so C.class yields the Class itself instead of a
			// field lookup.
			return objCls;
		}
		// A declared or inherited field of any visibility wins over a getter, and access to it is
		// forced open before reading.
		Field fld=findFieldInClass(objCls,propName);
		if(fld!=null){
			CommonUtil.chkAndSetFieldAccess(fld);
			try{
				return fld.get(javaObj);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}else{
			//否则验证一下,getXXX的方法属性
			String methodName="get"+java.lang.Character.toUpperCase(propName.charAt(0))+propName.substring(1);
			// For propName "size" this looks up a no-argument getSize; isXxx getters are not
			// tried.
			Method methd=ObjFnOper.findMethodInClass(objCls,new Object[]{},methodName);
			if(methd!=null){
				CommonUtil.chkAndSetFieldAccess(methd);
				try{
					return methd.invoke(javaObj);
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			}else{
				throw new RuntimeException("not get propValue("+propName+") in object:"+objCls.getName());
			}
		}
	}
	
	/**检测"a.b.c"这样格式的表达式是否是一个类名,如果是,就转换成ClassExpResult,否则返回null
	 * */
	private Object checkAsClass(ExpContext context){
		String clsName=getPropName();
		Expression firstExp= getFirstExp();
		boolean b=false;
		// Walks leftward through nested ObjPropOper nodes and prepends each property name, so
		// a.b.c builds "a.b.c". The chain counts as a class name only if it ends at a VarExp that
		// is not defined in the context.
		while(true){//因为我们解析表达式是按从左到右结合的原则,那么运行表达式的时候我们就先判断变量是否存在
			if(firstExp instanceof VarExp){
				//如果不存在,就认为此变量是"类名的一部分
				if(!((VarExp)firstExp).exists(context)){
					clsName=((VarExp)firstExp).getVarName()+"."+clsName;
					b=true;
				}else{
					b=false;
				}
				break;
			}else if(firstExp instanceof ObjPropOper){
				clsName=((ObjPropOper)firstExp).getPropName()+"."+clsName;
				firstExp=((ObjPropOper)firstExp).getObjExp();
			}else{
				break;
			}
		}
		
		
		// The name is loaded through the thread's context class loader; if no class loads, null is
		// returned and normal property evaluation proceeds.
		if(b){
			ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
			try {
				Class<?> cls=clsLoader.loadClass(clsName);
				return new ClassExpResult(cls);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		return null;
	}
	protected Object getResultImpl(ExpContext context){
		// Class detection runs before the object is evaluated, and a defined variable takes
		// precedence over a package of the same name.
		Object clssRst= checkAsClass(context);
		if(clssRst!=null) return clssRst;
		Object javaObj=getFirstExp().getResult(context);
		if(javaObj==null) throw new RuntimeException(getFirstExp().toString()+" is null!");
		if (javaObj instanceof ClassExpResult){//表达式返回的Class类型
			Class<?> cls=((ClassExpResult)javaObj).getCls();
			return calcByJavaReflect(cls,null,context);
		}
		//对于javaObj的数组的length更是特殊,它是数组的内在属性
		if(ObjUtil.isArray(javaObj) && "length".equals(this.propName)){
			// length works on any array, primitive or not, because reflection finds no length
			// field on arrays.
			return new Integer(ObjUtil.getArrayLength(javaObj));
		}
		// The hook runs before reflection, so a Map key takes precedence over any Map field or
		// getter with the same name.
		Object[] preResult=preGetResult(javaObj,context);
		if(((Boolean)preResult[0]).booleanValue()) return preResult[1];
		 //我们应该先找fld,然后再找,getXXX的方法,因为一般模型对象都是属性的封装,他们的定义一定是属性(并且这样效率要高一些)
		return calcByJavaReflect(javaObj.getClass(),javaObj,context); 
	}
}
