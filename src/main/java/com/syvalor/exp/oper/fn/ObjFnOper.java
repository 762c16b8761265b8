/*
 * Evaluates a method call written as target.method(args): element 0 of operExpList is the target
 * expression and the remaining elements are the arguments. getResultImpl evaluates the target
 * first. A ClassExpResult target leads to a static call. A DBTableObject target with one of four
 * field methods is answered directly by preGetResult. Anything else is invoked by reflection
 * through calcByJavaReflect and findMethodInClass. methodName is fixed at construction and is also
 * printed as the function name.
 */
package com.syvalor.exp.oper.fn;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.exp.ClassExpResult;
import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.obj.ObjUtil;

import java.lang.reflect.Method;

public class ObjFnOper extends FunctionOper {

	private static final long serialVersionUID = 1L;

	/**
	 * Matched exactly, including case, against the names of declared methods.
	 */
	protected String methodName;

	public ObjFnOper(String methodName) {
		this.methodName = methodName;
	}

	private Object getParamObject(ExpContext context, Class paramClss,
			int paramIndex) {
		// Parameter positions are shifted by one because element 0 of operExpList is the call
		// target, so parameter 0 is element 1.
		int operExpIndex = paramIndex + 1;
		if (operExpList.size() > operExpIndex) {
			Object tmp = operExpList.get(operExpIndex);
			Object argTmp = null;
			if (tmp instanceof Expression) {
				argTmp = ((Expression) tmp)
						.getResult(context);
			} else {
				argTmp = tmp;
			}
			// The value goes through ObjUtil.resolveFieldValue only when it is non-null and
			// ObjUtil reports the parameter class as a plain value type; otherwise it is returned
			// as evaluated.
			if (ObjUtil.isPlainValueType(paramClss) && argTmp!=null) {
				argTmp = ObjUtil.resolveFieldValue(paramClss,
						argTmp);
			}
			return argTmp;
		} else {
			throw new RuntimeException("not found " + paramIndex
					+ " parameter");
		}
	}

	/**
	 * Evaluates every element after the target, in order, so the array length equals the argument
	 * count; elements that are not Expressions are copied as they are.
	 */
	private Object[] getParamObjects(ExpContext context) {
		Object[] args = new Object[operExpList.size() - 1];
		for (int i = 0; i < args.length; i++) {
			Object tmp = operExpList.get(i + 1);
			if (tmp instanceof Expression)
				tmp = ((Expression) tmp).getResult(context);
			args[i] = tmp;
		}
		return args;
	}

	/**
	 * Returns a two-element array holding a Boolean flag that says whether the call was handled
	 * here, then the result. Only a DBTableObject target with one of these four method names skips
	 * reflection; getFieldInt's int is boxed.
	 */
	protected Object[] preGetResult(Object javaObj, ExpContext context) {
		if (javaObj instanceof DBTableObject) {
			DBTableObject tabObj = (DBTableObject) javaObj;
			if (methodName.equals("getFieldValue")) {
				String fldName = (String) getParamObject(context,
						String.class, 0);
				Object result = tabObj.getFieldValue(fldName);
				return new Object[] { Boolean.TRUE, result };
			} else if (methodName.equals("getFieldObject")) {
				String fldName = (String) getParamObject(context,
						String.class, 0);
				Object result = tabObj.getFieldObject(fldName);
				return new Object[] { Boolean.TRUE, result };
			} else if (methodName.equals("getFieldDftValue_NotExist")) {
				String fldName = (String) getParamObject(context,
						String.class, 0);
				String dftVlu = (String) getParamObject(context,
						String.class, 1);
				Object result = tabObj.getFieldDftValue_NotExist(fldName,
						dftVlu);
				return new Object[] { Boolean.TRUE, result };
			} else if (methodName.equals("getFieldInt")) {
				String fldName = (String) getParamObject(context,
						String.class, 0);
				int iTmp = tabObj.getFieldInt(fldName);
				return new Object[] { Boolean.TRUE, new Integer(iTmp) };
			}
		}
		// A FALSE flag tells getResultImpl to go on to reflection.
		return new Object[] { Boolean.FALSE, null };
	}

	/**
	 * The first pass prefers a method whose name and argument count match and whose parameter
	 * types pass checkParameterArr against the argument values. Returns null when no class in the
	 * superclass chain has a match.
	 */
	public static Method findMethodInClass(Class objCls, Object[] args,
			String methodName) {
		Method[] methArr = objCls.getDeclaredMethods();
		for (int i = 0; i < methArr.length; i++) {
			Method meth = methArr[i];
			if (meth.getName().equals(methodName)) {
				Class[] paramClss = meth.getParameterTypes();
				if (paramClss.length != args.length)
					continue;
				{
					if (checkParameterArr(paramClss, args))
						return meth;
				}
			}
		}

		// Second pass accepts the first same-named method with the right count regardless of
		// types, in the order getDeclaredMethods returns them, which the JVM does not guarantee.
		for (int i = 0; i < methArr.length; i++) {
			Method meth = methArr[i];
			if (meth.getName().equals(methodName)) {
				Class[] paramClss = meth.getParameterTypes();
				if (paramClss.length != args.length)
					continue;
				else
					return meth;
			}
		}

		// Superclasses are searched only when objCls has no method with that name and count, so a
		// subclass method with the right count hides an inherited one.
		Class superCls = objCls.getSuperclass();
		if (superCls != null) {
			return findMethodInClass(superCls, args, methodName);
		}

		return null;
	}

	private Object calcByJavaReflect(Class objCls, Object javaObj,
			ExpContext context) {
		Object[] args = getParamObjects(context);
		Method meth = findMethodInClass(objCls, args, methodName);
		if (meth != null) {
			try {
				Class[] paramClss = meth.getParameterTypes();
				// args is adjusted against the chosen method's parameter types before invoke; any
				// reflection failure, including an exception thrown by the method itself, is
				// rethrown wrapped in a RuntimeException.
				adjustArgs(paramClss, args);

				CommonUtil.chkAndSetFieldAccess(meth);
				return meth.invoke(javaObj, args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("not found method:" + methodName);
	}

	protected Object getResultImpl(ExpContext context) {
		Expression userExp = getFirstExp();
		Object javaObj = userExp.getResult(context);
		if (javaObj == null) {
			throw new RuntimeException(userExp.toString() + " is null!");
		}
		else if (javaObj instanceof ClassExpResult) {
			// A static call: the class from the ClassExpResult is searched and the method is
			// invoked with a null receiver.
			Class cls = ((ClassExpResult) javaObj).getCls();
			return calcByJavaReflect(cls, null, context);
		}else {
			// For ordinary objects the DBTableObject shortcuts are tried first; otherwise the
			// method is looked up on the object's runtime class.
			Object[] preResult = preGetResult(javaObj, context);
			if (((Boolean) preResult[0]).booleanValue())
				return preResult[1];

			return calcByJavaReflect(javaObj.getClass(), javaObj, context);
		}

	}

	/**
	 * Renders target.method(a,b) with no spaces, starting the argument list at element 1.
	 */
	public void toString(StringBuffer sbf) {
		getFirstExp().toString(sbf);
		sbf.append(".");
		sbf.append(getFunctionName()).append("(");
		int cnt = operExpList.size();
		for (int i = 1; i < cnt; i++) {
			if (i > 1)
				sbf.append(",");
			Expression exp = operExpList.get(i);
			exp.toString(sbf);
		}
		sbf.append(")");
	}

	@Override
	public String getFunctionName() {
		return methodName;
	}

}
