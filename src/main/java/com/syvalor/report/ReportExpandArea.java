/*
 * Describes one band of a report template that expands along rows or columns (rowCol), spanning
 * startIndex to endIndex inclusive. It also holds the master cell whose data set code drives the
 * expansion, and optionally an array of nested child areas. The methods derive index sets from
 * this tree: the full span, the span minus children, the indices owned by this area alone, and the
 * chain of nested areas containing a given index. getSelfIndexArr relies on children being ordered
 * by start index and lying inside the parent without overlapping.
 */
package com.syvalor.report;

import java.io.Serializable;
import java.util.ArrayList;

public class ReportExpandArea implements Serializable{
	private static final long serialVersionUID = 1L;
	private String rowCol;
	private int startIndex;
	private int endIndex;
	private int otherStart = -1;//同行扩展情况下，列扩展起始位置
	private int otherEnd = -1;
	/**
	 * Filled on the first getSelfIndexArr call and never cleared, so it is not recomputed if
	 * start, end or children change afterward.
	 */
	private int[] selfIndexArr;//实体数据列或是行的位置信息

	private ReportExpandArea[] childExpArea;//子扩展说明，按开始索引,由左至右(由上至下)

	private ReportCell masterCell;//主格

	public ReportExpandArea(String rowCol, int startIndex, int endIndex, int otherStart, int otherEnd, ReportCell masterCell) {
		super();
		this.rowCol = rowCol;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.otherStart = otherStart;
		this.otherEnd = otherEnd;
		this.masterCell = masterCell;
	}
	public String getRowCol() {
		return rowCol;
	}
	public void setRowCol(String rowCol) {
		this.rowCol = rowCol;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public int getEndIndex() {
		return endIndex;
	}
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}
	public String getExpandDatasetCode() {
		return masterCell.getExpandDataSetCode();
	}

	public ReportExpandArea[] getChildExpArea() {
		return childExpArea;
	}
	public void setChildExpArea(ReportExpandArea[] childExpArea) {
		this.childExpArea = childExpArea;
	}
	public ReportCell getMasterCell() {
		return masterCell;
	}
	public void setMasterCell(ReportCell masterCell) {
		this.masterCell = masterCell;
	}
	/**
	 * Inclusive count: start 3 and end 7 give 5.
	 */
	public int getRowOrColCnt() {
		return endIndex - startIndex + 1;
	}
	/**
	 * Subtracts each direct child's full span; grandchildren already lie inside those spans.
	 * Example: span 3..10 (8 indices) with children 4..5 and 8..9 gives 4.
	 */
	public int getRowOrColCnt_RemoveChild(){
		int len = getRowOrColCnt();
		if(childExpArea !=null){
			for(int i=0;i<childExpArea.length;i++){
				len -= childExpArea[i].getRowOrColCnt();
			}
			return len;
		}else{
			return len;
		}
	}
	/**
	 * Walks the children in order, adding indices from the current position up to each child's
	 * start, then jumping past that child's end. Example: span 3..10 with children 4..5 and 8..9
	 * gives [3, 6, 7, 10].
	 */
	public int[] getSelfIndexArr(){
		if(selfIndexArr == null){
			if(startIndex  != endIndex){
				if(childExpArea !=null){
					ArrayList<Integer> lst = new ArrayList<Integer>();
					int i = startIndex;
					for(int j=0;j<childExpArea.length;j++){
						ReportExpandArea expArea = childExpArea[j];
						for(int k=i;k<expArea.startIndex;k++){
							lst.add(new Integer(k));
						}
						i = expArea.endIndex + 1;
					}
					for(int k=i;k<= endIndex;k++){
						lst.add(new Integer(k));
					}
					selfIndexArr = new int[lst.size()];
					for(i=0;i<selfIndexArr.length;i++){
						selfIndexArr[i] = lst.get(i);
					}
				}else{
					selfIndexArr = new int[endIndex - startIndex + 1];
					int index = 0;
					for(int i=startIndex;i<= endIndex;i++){
						selfIndexArr[index++] = i;
					}
				}
			}else{
				// A single-index area that has children is treated as wholly covered by them, so
				// it owns no index.
				if(childExpArea !=null){
					selfIndexArr = new int[0];
				}else{
					selfIndexArr = new int[1];
					selfIndexArr[0] = startIndex;
				}
			}
		}
		return selfIndexArr;
	}
	public boolean indexOfOnlyInSelf(int index){
		int[] selfArr = getSelfIndexArr();
		for(int i=0;i<selfArr.length;i++){
			if (selfArr[i] == index) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Appends this area, then recurses into the first child whose span contains rowIndex, so the
	 * path runs from outermost to innermost. In the example above, index 8 gives this area
	 * followed by the 8..9 child. The given list is appended to, not cleared.
	 */
	public void getRowExpandPath(int rowIndex,ArrayList<ReportExpandArea> path){
		path.add(this);
		if(childExpArea != null){
			for(int i=0;i<childExpArea.length;i++){
				ReportExpandArea childExp = childExpArea[i];
				if(childExp.getStartIndex()<=rowIndex && childExp.getEndIndex()>=rowIndex){
					childExp.getRowExpandPath(rowIndex, path);
					break;
				}
			}
		}
	}
	public int getOtherStart() {
		return otherStart;
	}
	public void setOtherStart(int otherStart) {
		this.otherStart = otherStart;
	}
	public int getOtherEnd() {
		return otherEnd;
	}
	public void setOtherEnd(int otherEnd) {
		this.otherEnd = otherEnd;
	}
}
