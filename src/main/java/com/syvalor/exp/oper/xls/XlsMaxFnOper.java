/*
 * Computes MAX over cell-reference operands by folding every resolved value, from ranges or
 * expanding rows alike, through MaxFnOper.maxImpl.
 */
package com.syvalor.exp.oper.xls;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.NumVarExp;
import com.syvalor.exp.oper.fn.MaxFnOper;

import java.util.List;

public class XlsMaxFnOper extends XlsFnOper{

	private static final long serialVersionUID = 1L;

	@Override
	protected Object getResultImpl(ExpContext context) {
		int cnt = operExpList.size();
		// Stays null until the first value, which seeds the fold, so a call with no values returns
		// null.
		Number bg = null;

		for(int i = 0;i < cnt;i++){
			XlsCellExp cellExp = (XlsCellExp)operExpList.get(i);

			if(cellExp.isRange()){
				List<?> resultList = (List<?>)cellExp.getResult(context);
				for(int j=0;j < resultList.size();j++){
					if(bg != null){
						bg = MaxFnOper.maxImpl(bg, NumVarExp.getNumber(resultList.get(j)));
					}else{
						bg = NumVarExp.getNumber(resultList.get(j));
					}
				}
			}else{
				Object result = cellExp.getResult(context);
				// A single reference into an expanding row returns a List, and each element takes
				// part in the comparison.
				if(result instanceof List){
					List<?> resultList = (List<?>)result;
					for(int j = 0;j < resultList.size();j++){
						if(bg != null){
							bg = MaxFnOper.maxImpl(bg, NumVarExp.getNumber(resultList.get(j)));
						}else{
							bg = NumVarExp.getNumber(resultList.get(j));
						}
					}
				}else{
					Number other = NumVarExp.getNumber(cellExp.getResult(context));

					if(bg != null){
						bg = MaxFnOper.maxImpl(bg, other);
					}else{
						bg = other;
					}
				}
			}
		}

		return bg;
	}

	@Override
	public String getFunctionName() {
		return "MAX";
	}


}
