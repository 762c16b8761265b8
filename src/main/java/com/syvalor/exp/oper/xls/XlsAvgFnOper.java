/*
 * Computes an AVERAGE over cell-reference operands by adding every resolved value into a
 * BigDecimal-based sum and counting them. It then divides the sum by the count.
 */
package com.syvalor.exp.oper.xls;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.NumVarExp;
import com.syvalor.exp.oper.arth.AddOper;
import com.syvalor.exp.oper.arth.DivOper;

import java.math.BigDecimal;
import java.util.List;

public class XlsAvgFnOper extends XlsFnOper {

	private static final long serialVersionUID = 1L;

	@Override
	protected Object getResultImpl(ExpContext context) {
		// Each operand must be an XlsCellExp, as XlsFnOper.parseExp produces; the cast fails
		// otherwise.
		int cnt = operExpList.size();
		int numCnt = 0;
		Number bg = new BigDecimal(0);

		for (int i = 0; i < cnt; i++) {
			XlsCellExp cellExp = (XlsCellExp) operExpList.get(i);

			if (cellExp.isRange()) {
				List<?> resultList = (List<?>) cellExp.getResult(context);
				numCnt += resultList.size();
				for (int j = 0; j < resultList.size(); j++) {
					bg = AddOper.addImpl(bg, NumVarExp.getNumber(resultList.get(j)));
				}
			} else {
				Object result = cellExp.getResult(context);
				// A single-cell reference still returns a List when it points into an expanding
				// row, so each element counts toward the divisor.
				if (result instanceof List) {
					List<?> resultList = (List<?>) result;
					numCnt += resultList.size();
					for (int j = 0; j < resultList.size(); j++) {
						bg = AddOper.addImpl(bg, NumVarExp.getNumber(resultList.get(j)));
					}
				} else {
					numCnt++;
					Number other = NumVarExp.getNumber(cellExp.getResult(context));

					bg = AddOper.addImpl(bg, other);
				}
			}
		}

		// For A1=2 and B1:B2 holding 4 and 6, the sum is 12 and the count is 3, giving 4.
		return DivOper.divImpl(bg, new BigDecimal(numCnt));
	}

	@Override
	public String getFunctionName() {
		return "AVERAGE";
	}


}
