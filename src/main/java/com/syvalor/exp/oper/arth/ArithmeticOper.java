/*
 * Base for the binary arithmetic operators: it supplies their shared priority and builds an
 * operator from its token by reflection.
 */
package com.syvalor.exp.oper.arth;

import com.syvalor.exp.oper.Operator;

/**
 * 算术运算符抽象类
 * 
 */
public abstract class ArithmeticOper extends Operator {
    private static final long serialVersionUID = 1L;

    /**
     * AddOper and SubOper keep this value, while DivOper, MulOper and PowerOper return one more.
     */
    public final static int PRI_ARTHIMETIC = 30;// 运算符优先级,四则运算

    public int getPriority() {
        return PRI_ARTHIMETIC;
    }

    protected static final String[] ARITHMETIC_TOKEN_ARR = {"+", "-", "*", "/", "^"};

    /**
     * Parallel to ARITHMETIC_TOKEN_ARR: the token at index i maps to the class at index i, so "*"
     * at index 2 gives MulOper, and both arrays must keep the same order and length.
     */
    protected static final Class<?>[] ARITHMETIC_CLSARR = {AddOper.class, SubOper.class, MulOper.class, DivOper.class, PowerOper.class};

    public static ArithmeticOper getInstance(String arithmeticToken) {
        for (int i = 0; i < ARITHMETIC_TOKEN_ARR.length; i++) {
            if (ARITHMETIC_TOKEN_ARR[i].equals(arithmeticToken)) {
                Class<?> fnClss = ARITHMETIC_CLSARR[i];
                try {
                    return (ArithmeticOper) fnClss.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // An unknown token ends here; a failed reflective instantiation above is rethrown wrapped
        // in a RuntimeException.
        throw new RuntimeException("unsupported arithmeticToken:" + arithmeticToken);
    }


}
