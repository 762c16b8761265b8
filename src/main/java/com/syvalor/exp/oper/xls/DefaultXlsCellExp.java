/*
 * Resolves a parsed cell reference against a filled report, taking the target cell instance from
 * context variable "_cell" and the report instance from "_rep". When the target cell's template
 * row expands over a data set, the reference must lie in that same template row, and values come
 * from the target's own generated row. Otherwise each referenced template row is mapped to its
 * instance rows, and an expanding row gives one value per generated row. The result is a single
 * value or an ArrayList in row-major order.
 */
package com.syvalor.exp.oper.xls;

import com.syvalor.exp.ExpContext;
import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportRowCol;
import com.syvalor.report.ReportTemp;
import com.syvalor.report.inst.ReportCellInst;
import com.syvalor.report.inst.ReportInst;
import com.syvalor.report.inst.ReportRowInst;

import java.util.ArrayList;

public class DefaultXlsCellExp extends XlsCellExp{

	private static final long serialVersionUID = 1L;

	@Override
	public Object getResultImpl(ExpContext context) {
		// Both variables must be set before evaluation, or the casts and calls below fail.
		ReportCellInst tgtCellInst = (ReportCellInst)context.getVarValue("_cell");
		ReportInst repInst = (ReportInst)context.getVarValue("_rep");
		ReportCell tgtCell = tgtCellInst.getRepCell();
		ReportTemp repTemp = repInst.getRepContext().getRepTemp();
		// The target's template row decides which of the two branches below applies.
		ReportRowCol tgtRow = repTemp.getReportRow(tgtCell.getStartRow());

		if(tgtRow.getExpandDataSetCode() != null){
			// Reference indexes are template indexes, so inside an expanding row only same-row
			// references make sense. With the target in template row index 2, "A3:C3" passes and
			// "A3:C4" throws.
			if((isRange() && (firstCellIndex[0] != tgtRow
										.getIndex() ||
						tgtRow.getIndex() != secondCellIndex[0])) ||
					(!isRange() && firstCellIndex[0] != tgtRow.getIndex())){
				throw new RuntimeException("target cell in expand row, source cell must in same row");
			}
			if(secondCellIndex == null){
				// getRow() is the target's instance row. "B3" evaluated in generated row 7
				// therefore reads column 1 of row 7, not of template row 3.
				return repInst.getCellVal(tgtCellInst.getRow(), firstCellIndex[1]);
			}else{
				ArrayList<Object> list = new ArrayList<Object>();
				for(int j = firstCellIndex[1];j <= secondCellIndex[1];j++){
					list.add(repInst.getCellVal(tgtCellInst.getRow(), j));
				}
				return list;
			}
		}else{
			if(secondCellIndex == null){
				ReportRowCol repRow = repTemp.getReportRow(firstCellIndex[0]);
				ReportRowInst rowInst = repInst.getReportRowInst(firstCellIndex[0]);

				// A single-cell reference to an expanding row yields that column down every
				// generated row. With rowList size 4 and start row 10, it reads rows 10 to 13.
				if(repRow.getExpandDataSetCode() != null){
					ArrayList<Object> list = new ArrayList<Object>();
					for(int i = 0;i < rowInst.getRowList().size();i++){
						list.add(repInst.getCellVal(rowInst.getStartRow() + i, firstCellIndex[1]));
					}
					return list;
				}else{
					return repInst.getCellVal(rowInst.getStartRow(), firstCellIndex[1]);
				}
			}else{
				ArrayList<Object> list = new ArrayList<Object>();
				for(int i = firstCellIndex[0];i <= secondCellIndex[0];i++){
					ReportRowCol repRow = repTemp.getReportRow(i);
					ReportRowInst rowInst = repInst.getReportRowInst(i);

					// Rows are the outer loop and columns the inner one. For an expanding row,
					// each generated row contributes its whole column span before the next row.
					if(repRow.getExpandDataSetCode() != null){
						for(int j = 0;j < rowInst.getRowList()
									.size();j++){
							for(int k = firstCellIndex[1];k <= secondCellIndex[1];k++){
								list.add(repInst.getCellVal(rowInst.getStartRow() + j, k));
							}
						}
					}else{
						for(int j = firstCellIndex[1];j <= secondCellIndex[1];j++){
							list.add(repInst.getCellVal(rowInst.getStartRow(), j));
						}
					}
				}

				return list;
			}
		}
	}

}
