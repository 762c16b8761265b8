/*
 * Expands a template column area into one column block per record of its dataset, nesting child
 * areas inside each record's block. calculate walks the dataset and creates one ExpOneColInst per
 * record, holding the master cell's value, the record index and the child instances built for that
 * record. calcLenIndex then sums widths bottom-up. calcStartEndIndex, which needs those widths,
 * assigns absolute positions top-down.
 */
package com.syvalor.report.inst2;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.exp.Expression;
import com.syvalor.report.ReportExpandArea;
import com.syvalor.report.ReportInstContext;

import java.util.ArrayList;

public class ReportExpandColInst extends ReportGeneralColInst {
	/**
	 * One expanded copy of the area, bound to a single dataset record; as an inner class it reads
	 * the enclosing instance's repInst and expandArea.
	 */
	public class ExpOneColInst {
		private int dataSetIndex;
		private int startIndex;
		private int endIndex;
		private int lenIndex;
		private Object value;
		/**
		 * Null when the template area has no child areas, and for the placeholder created for an
		 * empty dataset.
		 */
		private ReportExpandColInst[] childExpInstArr; // 子报表展开区域集合
		public ReportExpandColInst[] getChildExpInstArr() {
			return childExpInstArr;
		}
		public void setChildExpInstArr(ReportExpandColInst[] childExpInstArr) {
			this.childExpInstArr = childExpInstArr;
		}
		public int getDataSetIndex() {
			return dataSetIndex;
		}
		public void setDataSetIndex(int dataSetIndex) {
			this.dataSetIndex = dataSetIndex;
		}
		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}
		/**
		 * Moves the dataset cursor back to this instance's record, so expressions evaluated
		 * afterwards read this record and not wherever iteration left the cursor.
		 */
		public void jumpDataSetIndex(){
			ReportInstContext repContext = repInst.repContext;
			DBTableObject tabObj = (DBTableObject)repContext.getVarValue(expandArea.getExpandDatasetCode());
			tabObj.moveTo(dataSetIndex);
		}
		// 计算自己本身长度: 有子展开区域时，为去掉子区域后的列数加上各子展开实例的长度
		public void calcLenIndex(){
			if(childExpInstArr != null) {
				// Example: if getRowOrColCnt_RemoveChild returns 3 and the single child has two
				// records over a 2-column template, the child totals 4 and lenIndex becomes 7.
				lenIndex = expandArea.getRowOrColCnt_RemoveChild();
				for(int loop=0; loop<childExpInstArr.length; loop++) {
					// The child is measured before its lenIndex is read, so sizes resolve
					// depth-first.
					childExpInstArr[loop].calcLenIndex();
					lenIndex += childExpInstArr[loop].lenIndex;
				}
				return;
			}
			lenIndex = expandArea.getRowOrColCnt();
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
		 * Needs lenIndex from calcLenIndex on this and its children; each child starts at its
		 * template offset from this area, shifted by how much earlier children grew beyond their
		 * template width.
		 */
		public void calcStartEndIndex(int start) {
			this.startIndex = start;
			this.endIndex = start + lenIndex - 1;
			if(childExpInstArr != null){
				int offset = 0;
				for(int loop=0; loop<childExpInstArr.length; loop++) {
					ReportExpandColInst childArea = childExpInstArr[loop];
					// Example: this start 40, area template at 10 and child template at 12 give
					// 42; if that child spans 6 against a template of 2, offset becomes 4 and a
					// next child templated at 15 starts at 40+4+5=49.
					start = this.startIndex + offset + (childArea.getExpandArea().getStartIndex() - expandArea.getStartIndex());
					childArea.calcStartEndIndex(start);
					offset += childArea.lenIndex - childArea.expandArea.getRowOrColCnt();
				}
				return;
			}
		}
	}
	
	/**
	 * Filled in dataset order by calculate; holds one placeholder entry when the dataset is empty.
	 */
	ArrayList<ExpOneColInst> oneColInstList = new ArrayList<ExpOneColInst>(); // 自身的数据集行
	public ReportExpandColInst(ReportInst repInst, ReportExpandArea expandArea){
		this.repInst = repInst;
		this.expandArea = expandArea;
	}
	
	public ExpOneColInst newOneColInst() {
		ExpOneColInst expColInst = new ExpOneColInst();
		oneColInstList.add(expColInst);
		return expColInst;
	}
	
	private ReportExpandArea expandArea; // 展开区域信息， 展开区域根据模板来定，动态的是数据集的记录数
	private ReportExpandColInst parentExpInst; // 父展开区域
	private int expandCnt; // 展开数
	private boolean noData; // 无数据
	
	public ReportExpandArea getExpandArea() {
		return expandArea;
	}
	public int getExpandCnt() {
		return expandCnt;
	}
	public boolean isNoData() {
		return noData;
	}
	
	/**
	 * Sums the widths of the per-record entries, so calculate must have created them first.
	 */
	public void calcLenIndex(){
		this.lenIndex = 0;
		for(int loop=0; loop<oneColInstList.size(); loop++){
			ExpOneColInst oneCol = oneColInstList.get(loop);
			oneCol.calcLenIndex();
			this.lenIndex += oneCol.getLenIndex();
		}
	}
	
	/**
	 * Places per-record blocks back to back, so two records of width 3 starting at 10 occupy 10-12
	 * and 13-15.
	 */
	public void calcStartEndIndex(int startIndex){
		this.startIndex = startIndex;
		endIndex = this.startIndex + this.lenIndex - 1;
		int nextStart = this.startIndex;
		for(int loop=0; loop<oneColInstList.size(); loop++){
			ExpOneColInst oneCol = oneColInstList.get(loop);
			oneCol.calcStartEndIndex(nextStart);
			nextStart += oneCol.lenIndex;
		}
	}
	
	public void calculate() {
		Expression exp = expandArea.getMasterCell().getExp();
		ReportInstContext repContext = repInst.repContext;
		DBTableObject tabObj = (DBTableObject)repContext.getVarValue(expandArea.getExpandDatasetCode());

		if(!tabObj.isEmpty()) {
			int cnt = 0;
			// Rewinds the cursor so iteration starts from the beginning wherever earlier code left
			// it.
			tabObj.reset();
			while(tabObj.next()) {
				ExpOneColInst expColInst = newOneColInst();
				// Evaluated while the cursor sits on the current record, so the value belongs to
				// that record.
				expColInst.setValue(exp.getResult(repContext));
				int rowIndex = tabObj.getIndex();
				expColInst.setDataSetIndex(rowIndex);
				cnt++;
				ReportExpandArea[] childExpArr = expandArea.getChildExpArea();
				if(childExpArr != null) {
					ReportExpandColInst[] expInstArr = new ReportExpandColInst[childExpArr.length];
					for(int loop=0; loop<childExpArr.length; loop++) {
						// Each child instance is built and calculated while this dataset's cursor
						// is still on the current record.
						ReportExpandColInst colExpInst = new ReportExpandColInst(repInst, childExpArr[loop]);
						colExpInst.setParentExpInst(this);
						expInstArr[loop] = colExpInst;
						colExpInst.calculate();
					}
					expColInst.setChildExpInstArr(expInstArr);
				}
			}
			this.expandCnt = cnt;
			return;
		}

		// An empty dataset still yields one block, so the template area keeps its width;
		// dataSetIndex -1 marks it as having no record.
		this.expandCnt = 1;
		this.noData = true;
		ExpOneColInst expColInst = newOneColInst();
		expColInst.dataSetIndex = -1;
	}
	
	/**
	 * Position of the area in the template, as opposed to startIndex, which is its position after
	 * expansion.
	 */
	public int getTempStartIndex() {
		return expandArea.getStartIndex();
	}
	
	public ReportExpandColInst getParentExpInst() {
		return parentExpInst;
	}
	public void setParentExpInst(ReportExpandColInst parentExpInst) {
		this.parentExpInst = parentExpInst;
	}
	
}
