/*
 * Base for function-style operators that take an argument list, print as name(arg,...) and share
 * one priority. Its static helpers serve reflective calls. checkParameterArr decides whether
 * evaluated arguments can fit a parameter list, and adjustArgs then converts them in place to
 * those parameter types; NewOper picks a constructor with the first and prepares its arguments
 * with the second.
 */
package com.syvalor.exp.oper.fn;

import com.syvalor.exp.Expression;
import com.syvalor.exp.oper.Operator;

import java.math.BigDecimal;

/**
 * 函数运算符抽象类
 * 
 */
public abstract class FunctionOper extends Operator {
    private static final long serialVersionUID = 1L;

    /**
     * Above the arithmetic priorities of 30 and 31.
     */
    public final static int PRI_FUNCTION = 100;// 运算符优先级:函数最高

    public int getPriority() {
        return PRI_FUNCTION;
    }

    public boolean needExistOperNum() {
        return false;
    }

    /**
     * 得到函数的名称
     * 
     * @return
     */
    public abstract String getFunctionName();


    
    /**
     * 校验这个类型的参数数组
     * 
     * @param paramClss
     * @param args
     * @return
     */
    static boolean checkParameterArr(final Class<?>[] paramClss, final Object[] args) {
        // paramClss must hold at least as many entries as args; NewOper calls this only after
        // matching the counts. The loop returns false at the first argument that cannot fit, and
        // true only when every argument fits.
        for (int i = 0; i < args.length; i++) {
            Object tmp = args[i];
            Class<?> clsTmp = paramClss[i];
            // A null argument is accepted for any parameter, primitive types included.
            if (tmp == null) {//null兼容任何类型,所以不"continue"
            } else if (clsTmp.isAssignableFrom(tmp.getClass())) {//tmp的类型和clsTmp一样,说明对上了,继续检查下一个参数
            } else {//没对上就找其他类型
                if (tmp instanceof BigDecimal) {
                    Class<?>[] numClsArr;//有可能兼容的参数类型
                    // A whole-number BigDecimal is offered the primitive integer types wide enough
                    // for it; the bounds are strict, so 100 may fit byte, short, int or long, 127
                    // misses byte and starts at short, and 40000 fits only int or long.
                    if (((BigDecimal) tmp).scale() <= 0) {//整型,注意不是double
                        //scale=小数位数,负表示10的n次方(相对于精度而言),0-正整数
                        long l = ((BigDecimal) tmp).longValue();
                        if (l < Byte.MAX_VALUE && l > Byte.MIN_VALUE) {//拟合byte类型
                            numClsArr = new Class<?>[] {int.class, short.class, long.class, byte.class};
                        } else if (l < Short.MAX_VALUE && l > Short.MIN_VALUE) {//拟合short类型
                            numClsArr = new Class<?>[] {int.class, short.class, long.class};
                        } else if (l < Integer.MAX_VALUE && l > Integer.MIN_VALUE) {//拟合int类型
                            numClsArr = new Class<?>[] {int.class, long.class};
                        } else {//拟合long类型
                            numClsArr = new Class<?>[] {long.class};
                        }
                    } else {//有小数的,为浮点类型
                        // A value with a fractional part is offered only float and double, never
                        // an integer type, and float is dropped once the value leaves float's
                        // range.
                        double d = ((BigDecimal) tmp).doubleValue();
                        if (d < Float.MAX_VALUE && d > -Float.MAX_VALUE) {//拟合float类型
                            numClsArr = new Class<?>[] {float.class, double.class};
                        } else {//拟合double类型
                            numClsArr = new Class<?>[] {double.class};
                        }
                    }
                    boolean b = false;
                    for (int j = 0; j < numClsArr.length; j++) {
                        // The candidate list holds primitive classes only, so at this point a
                        // wrapper parameter such as Integer finds no match.
                        if (clsTmp == numClsArr[j]) {
                            b = true;
                            break;
                        }
                    }
                    if (b) {//对上了数字类型(可以Autoboxing),继续检查下一个参数
                        continue;
                    } else {
                        return false;
                    }
                } else if (tmp instanceof Double) {
                    // A Double argument follows the same float/double range rule as a fractional
                    // BigDecimal.
                    double d = ((Double) tmp).doubleValue();
                    Class<?>[] numClsArr;//有可能兼容的参数类型
                    if (d < Float.MAX_VALUE && d > -Float.MAX_VALUE) {
                        numClsArr = new Class<?>[] {float.class, double.class};
                    } else {//拟合double类型
                        numClsArr = new Class<?>[] {double.class};
                    }
                    boolean b = false;
                    for (int j = 0; j < numClsArr.length; j++) {
                        if (clsTmp == numClsArr[j]) {
                            b = true;
                            break;
                        }
                    }
                    if (b) {//对上了数字类型(可以Autoboxing),继续检查下一个参数
                        continue;
                    } else {
                        return false;
                    }
                } else if (clsTmp == char.class || clsTmp == Character.class) {
                    // A String of exactly one character stands in for a char or Character
                    // parameter.
                    if (tmp instanceof String && ((String) tmp).length() == 1) {
                    } else {
                        return false;
                    }
                } else if (clsTmp == boolean.class) {
                    // A primitive boolean parameter needs a Boolean value; a Boolean.class
                    // parameter was already matched by isAssignableFrom.
                    if (tmp instanceof Boolean) {
                    } else {
                        return false;
                    }
                } else {//对不上的
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 调整参数(凡是对上号的就不调整).
     * 
     * @param args
     */
    static void adjustArgs(final Class<?>[] paramClss, final Object[] args) {
        // Each argument that isAssignableFrom does not already match is replaced in place by a
        // boxed value of its parameter type, so Constructor.newInstance can unbox it; nulls and
        // matching values stay as they are.
        for (int i = 0; i < args.length; i++) {
            Object tmp = args[i];
            Class<?> type = paramClss[i];//不是Object[]对应的类型
            if (tmp == null) {
            } else if (type.isAssignableFrom(tmp.getClass())) {//对上了类型,我就不用调整了
            } else if (tmp instanceof BigDecimal) {
                BigDecimal bd = (BigDecimal) tmp;
                // Narrowing follows BigDecimal's intValue, shortValue and the like, which drop any
                // fraction and keep only low-order bits, so 3.9 becomes int 3.
                if (type == int.class || type == Integer.class) {
                    args[i] = new Integer(bd.intValue());
                } else if (type == short.class || type == Short.class) {
                    args[i] = new Short(bd.shortValue());
                } else if (type == long.class || type == Long.class) {
                    args[i] = new Long(bd.longValue());
                } else if (type == byte.class || type == Byte.class) {
                    args[i] = new Byte(bd.byteValue());
                } else if (type == float.class || type == Float.class) {
                    args[i] = new Float(bd.floatValue());
                } else if (type == double.class || type == Double.class) {
                    args[i] = new Double(bd.doubleValue());
                } else {
                    // This throws because a constructor found by parameter count alone can receive
                    // arguments that checkParameterArr rejected.
                    throw new RuntimeException("unsupport type:" + type.getName());
                }
            } else if (tmp instanceof Double) {
                // A Double is narrowed to Float for float parameters and passed through for
                // double; other target types leave it unchanged.
                if (type == float.class || type == Float.class) {
                    args[i] = new Float(((Double) tmp).floatValue());
                } else if (type == double.class || type == Double.class) {
                    args[i] = tmp;
                }
            } else if (type == char.class || type == Character.class) {
                if (tmp instanceof String && ((String) tmp).length() == 1) {
                    args[i] = new Character(((String) tmp).charAt(0));
                } else {
                    throw new RuntimeException("need char;but:" + tmp);
                }
            } else if (type == boolean.class) {
                if (tmp instanceof Boolean) {
                } else {
                    throw new RuntimeException("need bool;but:" + tmp);
                }
            }
        }
    }

    /**
     * Prints as name(a,b), with each argument rendered by its own toString in list order.
     */
    public void toString(StringBuffer sbf) {
        sbf.append(getFunctionName()).append("(");
        int cnt = operExpList.size();
        for (int i = 0; i < cnt; i++) {
            if (i > 0) {
                sbf.append(",");
            }
            Expression exp = operExpList.get(i);
            exp.toString(sbf);
        }
        sbf.append(")");
    }

}
