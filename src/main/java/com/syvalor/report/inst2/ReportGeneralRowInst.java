/*
 * Base for row blocks of a report instance, holding the owning ReportInst and the block's expanded
 * start, end and length. Subclasses fill those through calcLenIndex and then calcStartEndIndex,
 * which needs the length. Cell values come from calcuateRowData, and output goes through
 * getHtmlString or createHSSFRow.
 */
package com.syvalor.report.inst2;

import com.syvalor.report.ReportExportXlsContext;

public abstract class ReportGeneralRowInst {
	protected ReportInst repInst;
	protected int startIndex; // 行列起始位置
	protected int endIndex; // 行列结束位置
	protected int lenIndex; // 行列长度

	/*
	 * 计算骨架数据:以报表模板为基准。该方法计算当前对象报表实例化时需要计算和填充的单元格等相关数据
	 * 但不真正把值填充好，因为此时某些参数的值还没有完全计算出来。当行单元的所有的骨架数据计算好之后，会调用
	 * 行数据计算方法完成真正计算单元格的值。
	 */
	public abstract void calculate();
	/*
	 * 计算行数据：以骨架数据为基准。此时骨架数据已经计算完毕,调用该方法完成真正行单元的值的计算,并完成相关数据计算。
	 */
	public abstract void calcuateRowData();
	
	public ReportInst getRepInst() {
		return repInst;
	}

	public int getStartIndex() {
		return startIndex;
	}
	public int getEndIndex() {
		return endIndex;
	}
	public int getLenIndex() {
		return lenIndex;
	}
	
	/**
	 * Template positions of the block, unaffected by expansion.
	 */
	public abstract int getTempStartIndex();
	public abstract int getTempEndIndex();
	public abstract void calcLenIndex();
	public abstract void calcStartEndIndex(int start);
	public abstract void getHtmlString(StringBuffer sbf, String repId);
	public abstract void createHSSFRow(ReportExportXlsContext repXlsContext);
}
