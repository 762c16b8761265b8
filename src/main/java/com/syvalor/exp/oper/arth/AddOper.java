/*
 * Adds two evaluated operands, or joins them as text when they are not both numbers. A null
 * operand yields the other operand unchanged, and two Numbers go through parseNumber and then
 * addImpl. Any other pair is turned into strings, which are summed exactly as BigDecimal when both
 * match NumVarExp.numPattern and concatenated otherwise, so "1.5" and "2" give 3.5 while "a" and
 * "1" give "a1".
 */
package com.syvalor.exp.oper.arth;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.NumVarExp;

import java.math.BigDecimal;

/**
 * 加法
 * 
 */
public class AddOper extends ArithmeticOper {
    private static final long serialVersionUID = 1L;

    protected Object getResultImpl(final ExpContext context) {
        Expression firstExp = getFirstExp();
        Expression secondExp = getSecondExp();

        Object first = firstExp.getResult(context);
        Object second = secondExp.getResult(context);
        // Null acts as an identity here, so null plus null returns null.
        if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        } else if (first instanceof Number && second instanceof Number) {
            Number firstN = parseNumber(first, context);
            Number secondN = parseNumber(second, context);

            return addImpl(firstN, secondN);
        } else {
            String str1 = parseString(first);
            String str2 = parseString(second);
            if (NumVarExp.numPattern.matcher(str1).matches() && NumVarExp.numPattern.matcher(str2).matches()) {//数字字符串
                BigDecimal firstN = new BigDecimal(str1);
                BigDecimal secondN = new BigDecimal(str2);
                //不用double是精度取决与str1/str2的小数部分最大长度
                return firstN.add(secondN);
            } else {
                return str1 + str2;
            }

        }
    }

    /**
     * @param firstN 加数
     * @param secondN 被加数
     * @return Number 和
     */
    public static Number addImpl(final Number firstN, final Number secondN) {
        // The sum is exact only when both are BigDecimal; a mix such as Integer 1 plus BigDecimal
        // 0.1 becomes a double sum boxed as Double.
        if (firstN instanceof BigDecimal && secondN instanceof BigDecimal) {
            return ((BigDecimal) firstN).add((BigDecimal) secondN);
        } else {
            return new Double(firstN.doubleValue() + secondN.doubleValue());
        }
    }

    public void toString(StringBuffer sbf) {
        getFirstExp().toString(sbf);
        sbf.append("+");
        getSecondExp().toString(sbf);
    }



}
