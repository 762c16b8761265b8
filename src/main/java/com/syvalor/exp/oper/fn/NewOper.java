/*
 * Evaluates a constructor call or an array creation written in an expression. The class name is
 * resolved through the thread's context class loader, and a name without a dot is tried with
 * java.lang. and then java.util. in front. A new array takes its length from the first operand; a
 * new object evaluates every operand, picks a constructor with findConstructorInClass, converts
 * the arguments with adjustArgs and then invokes it.
 */
package com.syvalor.exp.oper.fn;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.util.CommonUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * 构造函数,兼容new,new []
 * 
 */
public class NewOper extends FunctionOper {
    private static final long serialVersionUID = 1L;

    private String clsName;//可以是包.类名,可以是没包的类名

    /**
     * Selects the array branch or the constructor branch of getResultImpl, and brackets or
     * parentheses in toString.
     */
    private boolean newArray;//是否构造数组,数组长度取第一个操作表达式的值

    public NewOper(final String clsName) {
        this.clsName = clsName;
    }

    public NewOper(final String clsName, final boolean newArray) {
        this.clsName = clsName;
        this.newArray = newArray;
    }

    /**
     * Operands are evaluated in list order, so each argument's position matches its constructor
     * parameter.
     */
    private Object[] getParamObjects(final ExpContext context) {
        Object[] args = new Object[operExpList.size()];
        for (int i = 0; i < args.length; i++) {
            Object tmp = operExpList.get(i);
            if (tmp instanceof Expression) {
                tmp = ((Expression) tmp).getResult(context);
            }
            args[i] = tmp;
        }

        return args;
    }

    public static Constructor<?> findConstructorInClass(final Class<?> objCls, final Object[] args) {
        // getDeclaredConstructors includes non-public constructors and returns them in no set
        // order, so when several fit, which one wins is not fixed.
        Constructor<?>[] conArr = objCls.getDeclaredConstructors();
        //first: match parameter count and types
        for (int i = 0; i < conArr.length; i++) {
            Constructor<?> con = conArr[i];
            Class<?>[] paramClss = con.getParameterTypes();
            if (paramClss.length != args.length) {
                continue;
            }

            if (!checkParameterArr(paramClss, args)) {
                continue;
            }

            return con;
        }

        //second: match parameter count only
        for (int i = 0; i < conArr.length; i++) {
            Constructor<?> con = conArr[i];
            Class<?>[] paramClss = con.getParameterTypes();
            if (paramClss.length != args.length) {
                continue;
            }

            return con;
        }

        // A null return makes getResultImpl throw its "not instance" error.
        return null;
    }

    protected Object getResultImpl(final ExpContext context) {
        // Any dot marks the name as qualified, and it is loaded as given; otherwise "HashMap"
        // fails as java.lang.HashMap and then loads as java.util.HashMap.
        final int index = clsName.indexOf('.');

        String fullClsName = clsName;
        ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
        Class<?> objCls = null;
        if (index == -1) {
            //有些类是java.lang.xxx,java.util.xxx,如java.lang.StringBuilder,
            //java.util.ArrayList,java.util.HashMap
            String[] prePackageArr = new String[] {"java.lang.", "java.util."};
            
            for(int i=0;i<prePackageArr.length;i++){
                fullClsName = prePackageArr[i] + clsName;
                try {
                    objCls = clsLoader.loadClass(fullClsName);
                } catch (ClassNotFoundException e) {//ignore
                }

                // A failed load leaves objCls null, so a name found in neither package, or a
                // primitive name such as int, leaves the loop with null.
                if (objCls != null) {
                    break;
                }
            }
        } else {
            try {
                objCls = clsLoader.loadClass(fullClsName);
            } catch (ClassNotFoundException e) {//ignore
            }
        }
        
        if (newArray) {
            // The length is the first operand truncated by intValue, so 3.7 gives 3.
            int arrLen = getFirstExp().getNumberResult(context).intValue();

            // Primitive names are matched here, before the null check, because the package lookup
            // above finds no class for them.
            if (clsName.equals("int")) {
                return new int[arrLen];
            } else if (clsName.equals("short")) {
                return new short[arrLen];
            } else if (clsName.equals("byte")) {
                return new byte[arrLen];
            } else if (clsName.equals("long")) {
                return new long[arrLen];
            } else if (clsName.equals("char")) {
                return new char[arrLen];
            } else if (clsName.equals("float")) {
                return new float[arrLen];
            } else if (clsName.equals("double")) {
                return new double[arrLen];
            } else if (clsName.equals("boolean")) {
                return new boolean[arrLen];
            } else {
                if (objCls == null) {
                    throw new RuntimeException("not found class:" + clsName);
                }
                return Array.newInstance(objCls, arrLen);
            }
        } else {
            if (objCls == null) {
                throw new RuntimeException("not found class:" + clsName);
            }

            Object[] args = getParamObjects(context);
            Constructor<?> meth = findConstructorInClass(objCls, args);
            if (meth != null) {
                try {
                    Class<?>[] paramClss = meth.getParameterTypes();//不是Object[]对应的类型
                    // adjustArgs rewrites args in place to the chosen constructor's parameter
                    // types before the call.
                    adjustArgs(paramClss, args);

                    CommonUtil.chkAndSetFieldAccess(meth);

                    // Any reflective failure, including an exception thrown by the constructor
                    // itself, is rethrown wrapped in a RuntimeException.
                    return meth.newInstance(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new RuntimeException("not instance:" + toString());
            }
        }

    }

    public String getClsName() {
        return this.clsName;
    }

    /**
     * Prints new Name(a,b) for objects and new Name[n] for arrays.
     */
    public void toString(StringBuffer sbf) {
        sbf.append("new ").append(getClsName()).append(this.newArray ? "[" : "(");
        int cnt = operExpList.size();
        for (int i = 0; i < cnt; i++) {
            if (i > 0)
                sbf.append(",");
            Expression exp = operExpList.get(i);
            exp.toString(sbf);
        }
        sbf.append(this.newArray ? "]" : ")");
    }

    public String getFunctionName() {
        return this.clsName;
    }
}
