/*
 * Computes SUM over cell-reference operands by adding every resolved value, from ranges or
 * expanding rows alike, through AddOper.addImpl.
 */
package com.syvalor.exp.oper.xls;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.NumVarExp;
import com.syvalor.exp.oper.arth.AddOper;

import java.math.BigDecimal;
import java.util.List;

public class XlsSumFnOper extends XlsFnOper{

	private static final long serialVersionUID = 1L;

	@Override
	protected Object getResultImpl(ExpContext context) {
		int cnt = operExpList.size();
		// Starting from BigDecimal zero makes a call with no values return 0.
		Number bg = new BigDecimal(0);

		for(int i = 0;i < cnt;i++){
			XlsCellExp cellExp = (XlsCellExp)operExpList.get(i);

			if(cellExp.isRange()){
				List<?> resultList = (List<?>)cellExp.getResult(context);
				for(int j=0;j < resultList.size();j++){
					bg = AddOper.addImpl(bg, NumVarExp.getNumber(resultList.get(j)));
				}
			}else{
				Object result = cellExp.getResult(context);
				// A single reference into an expanding row returns a List, and all of its elements
				// are added.
				if(result instanceof List){
					List<?> resultList = (List<?>)result;
					for(int j=0;j < resultList.size();j++){
						bg = AddOper.addImpl(bg, NumVarExp.getNumber(resultList.get(j)));
					}
				}else{
					Number other = NumVarExp.getNumber(cellExp.getResult(context));

					bg = AddOper.addImpl(bg, other);
				}
			}

		}

		return bg;
	}

	@Override
	public String getFunctionName() {
		return "SUM";
	}
}
