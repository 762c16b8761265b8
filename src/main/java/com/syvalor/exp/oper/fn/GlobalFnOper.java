/*
 * Maps the global function names sum, max, min, avg and abs to their operator classes and creates
 * instances of them by reflection.
 */
package com.syvalor.exp.oper.fn;

/**
 * 全局的运算符
 * 
 */
public abstract class GlobalFnOper extends FunctionOper {
    private static final long serialVersionUID = 1L;

    protected static final String[] GLOBAL_FN_ARR = new String[] {"sum", "max", "min", "avg", "abs"};

    /**
     * Kept in step with GLOBAL_FN_ARR, so a name and its class must sit at the same position in
     * both arrays.
     */
    protected static final Class<?>[] GLOBAL_FN_CLSARR = new Class<?>[] {SumFnOper.class, MaxFnOper.class, MinFnOper.class, AvgFnOper.class, AbsFnOper.class};

    /**
     * 是否是合法全局函数key
     * 
     * @param str
     * @return
     */
    public static boolean isGlobalFnKey(final String str) {
        // Matching uses equals, so it is case-sensitive: "SUM" is not a key.
        for (int i = 0; i < GLOBAL_FN_ARR.length; i++) {
            if (GLOBAL_FN_ARR[i].equals(str)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 根据名称得到实例
     * 
     * @param fnName
     * @return
     */
    public static GlobalFnOper getInstance(final String fnName) {
        for (int i = 0; i < GLOBAL_FN_ARR.length; i++) {
            if (GLOBAL_FN_ARR[i].equals(fnName)) {
                Class<?> fnClss = GLOBAL_FN_CLSARR[i];
                try {
                    // Each call builds a new instance through the class's no-argument constructor;
                    // reflective failures are rethrown wrapped, and an unknown name throws after
                    // the loop.
                    return (GlobalFnOper) fnClss.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        throw new RuntimeException("unsupported GlobalFn:" + fnName);
    }

}
