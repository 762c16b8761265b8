/*
 * Base for column blocks of a report instance: it holds the owning ReportInst and the block's
 * expanded start, end and length, which subclasses fill through calculate, calcLenIndex and
 * calcStartEndIndex.
 */
package com.syvalor.report.inst2;

public abstract class ReportGeneralColInst {
	protected ReportInst repInst;
	public ReportInst getRepInst() {
		return repInst;
	}
	protected int startIndex; // 行列起始位置
	protected int endIndex; // 行列结束位置
	protected int lenIndex; // 行列长度

	public int getStartIndex() {
		return startIndex;
	}
	public int getEndIndex() {
		return endIndex;
	}
	public int getLenIndex() {
		return lenIndex;
	}
	
	public abstract void calculate();
	public abstract int getTempStartIndex();
	public abstract void calcLenIndex();
	public abstract void calcStartEndIndex(int start);
}
