/*
 * Registers the spreadsheet functions SUM, MAX, MIN and AVERAGE and turns call text such as
 * "SUM(A1,B2:C3)" into a function operator. Each comma-separated argument is added to it as a
 * parsed cell reference.
 */
package com.syvalor.exp.oper.xls;

import com.syvalor.exp.Expression;
import com.syvalor.exp.oper.fn.FunctionOper;

public abstract class XlsFnOper extends FunctionOper{
	private static final long serialVersionUID = 1L;

	/**
	 * These arrays are parallel: a name's position selects the class at the same position, so both
	 * must be kept in the same order.
	 */
	protected static final String[] XLS_FN_ARR = {"SUM","MAX","MIN","AVERAGE"};
	protected static final Class<?>[] XLS_FN_CLSARR = {XlsSumFnOper.class, XlsMaxFnOper.class,
					XlsMinFnOper.class, XlsAvgFnOper.class};

	/**
	 * Matches names exactly, so case and surrounding spaces count.
	 */
	public static boolean isXlsFnKey(String str){
		for(int i = 0; i < XLS_FN_ARR.length;i++){
			if(XLS_FN_ARR[i].equals(str)){
				return true;
			}
		}

		return false;
	}

	public static XlsFnOper getInstance(String fnName){
		for(int i = 0; i < XLS_FN_ARR.length;i++){
			if(XLS_FN_ARR[i].equals(fnName)){
				Class<?> fnClss = XLS_FN_CLSARR[i];
				try {
					return (XlsFnOper)fnClss.newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

		throw new RuntimeException("unsupported XlsFn:" + fnName);

	}

	/**
	 * The name is the text before the first '(', and the arguments are everything between it and
	 * the final character. "SUM(A1,B2:C3)" yields SUM with operands "A1" and "B2:C3", while
	 * "SUM()" yields no operands.
	 */
	public static Expression parseExp(String scriptStr){
		int index = scriptStr.indexOf('(');
		String xlsFnName = scriptStr.substring(0, index);
		String paramStr = scriptStr.substring(index + 1, scriptStr.length() - 1);
		XlsFnOper xlsFnOper = getInstance(xlsFnName);

		int preIndex = 0;
		for(int i = 0;i < paramStr.length();i++){
			char ch = paramStr.charAt(i);

			if(ch == ','){
				String cellStr = paramStr.substring(preIndex, i);
				preIndex = i + 1;
				xlsFnOper.addExpression(XlsCellExp.parseExp(cellStr));
			}
		}

		// Adds the piece after the last comma. A trailing comma adds nothing more.
		if(preIndex < paramStr.length()){
			String cellStr = paramStr.substring(preIndex);
			xlsFnOper.addExpression(XlsCellExp.parseExp(cellStr));
		}

		return xlsFnOper;
	}

}
