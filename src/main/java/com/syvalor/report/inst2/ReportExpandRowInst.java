/*
 * Expands a template row area into rows, one block per record of its dataset, nests child areas
 * per record, and turns the result into RepRowData for HTML output. calculateRowSkeleton builds an
 * ExpOneRowInst per record together with its child instances. calcLenIndex and then
 * calcStartEndIndex size and place those blocks. calcuateRowData walks the same tree again: it
 * moves each dataset cursor to its record and keeps a RepExpandRowPath with the current record at
 * each nesting level. It copies template rows through one reused buffer row into rowList, which
 * getHtmlString emits in order.
 */
package com.syvalor.report.inst2;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.exp.Expression;
import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportExpandArea;
import com.syvalor.report.ReportExportXlsContext;
import com.syvalor.report.ReportInstContext;
import com.syvalor.report.ReportRowCol;

import java.util.ArrayList;

public class ReportExpandRowInst extends ReportGeneralRowInst {
	// ----------------------- 计算相关 ------------------------
	public class ExpOneRowInst {
		private int dataSetIndex;
		private int startIndex;
		private int endIndex;
		private int lenIndex;
		private Object value;
		public ReportCell getMasterCell() {
			return expandArea.getMasterCell();
		}
		public ReportExpandArea getReportArea() {
			return expandArea;
		}
		/**
		 * Per template row of the area, the expanded length and start written by calcSingleIndex;
		 * sized in the constructor, so the enclosing expandArea must be set before any instance is
		 * created.
		 */
		private int[] singleLenArr;
		private int[] singleStartArr;
		private ReportExpandRowInst[] childExpInstArr; // 子报表展开区域集合
		public ExpOneRowInst() {
			this.singleLenArr = new int[expandArea.getRowOrColCnt()];
			this.singleStartArr = new int[expandArea.getRowOrColCnt()];
		}
		public ReportExpandRowInst[] getChildExpInstArr() {
			return childExpInstArr;
		}
		public void setChildExpInstArr(ReportExpandRowInst[] childExpInstArr) {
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
		 * Moves the dataset cursor to this record, so expressions evaluated afterwards read it and
		 * not wherever iteration left the cursor.
		 */
		public void jumpDataSetIndex(){
			ReportInstContext repContext = repInst.repContext;
			DBTableObject tabObj = (DBTableObject)repContext.getVarValue(expandArea.getExpandDatasetCode());
			tabObj.moveTo(dataSetIndex);
		}
		/**
		 * Returns the enclosing instance's expandCnt: the record count of this area, or 1 when its
		 * dataset is empty.
		 */
		public int getParentExpandCnt(){
			return expandCnt;
		}
		// 计算自己本身长度: 有子展开区域时，为去掉子区域后的行数加上各子展开实例的长度
		public void calcLenIndex(){
			if(childExpInstArr != null) {
				// Example: if getRowOrColCnt_RemoveChild returns 3 and one child has two records
				// over a 2-row template, the child totals 4 and lenIndex becomes 7.
				lenIndex = expandArea.getRowOrColCnt_RemoveChild();
				for(int loop=0; loop<childExpInstArr.length; loop++) {
					childExpInstArr[loop].calcLenIndex();
					lenIndex += childExpInstArr[loop].lenIndex;
				}
				return;
			}
			lenIndex = expandArea.getRowOrColCnt();
		}
		// 运算引用行: 单元格在模板展开区域中的相对行加上本实例的起始位置
		public int getCalcRowIndex(ReportCell rc) {
			// Example: area template starting at row 4, cell at row 6 and instance start 20 give
			// row 22.
			return startIndex + (rc.getStartRow() - expandArea.getStartIndex());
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
		 * Requires lenIndex from calcLenIndex on this and its children; only startIndex is set
		 * here, and each child is placed at its template offset plus the growth of earlier
		 * children.
		 */
		public void calcStartEndIndex(int start) {
			startIndex = start;
			if(childExpInstArr != null){
				int offset = 0;
				for(int loop=0; loop<childExpInstArr.length; loop++) {
					ReportExpandRowInst childInst = childExpInstArr[loop];
					// Example: start 40, area template at 10 and child template at 12 give 42; a
					// child spanning 6 rows against a template of 2 adds 4 to offset for the next
					// child.
					start = startIndex + offset + (childInst.expandArea.getStartIndex() - expandArea.getStartIndex());
					childInst.calcStartEndIndex(start);
					offset += childInst.lenIndex - childInst.expandArea.getRowOrColCnt();
				}
				return;
			}
		}
		// 计算单个索引。这里从展开区域进行拆分，拆分成完整的行单索引
		// 每个索引处于哪个位置。
		public void calcSingleIndex() {
			// Each template row outside the child areas gets length 1; the first row is placed at
			// this instance's startIndex and each later one right after the previous entry. Rows
			// covered by child areas are not written here, and the child instances are recursed
			// into instead.
			ReportExpandArea expArea = expandArea;
			int start = expArea.getStartIndex();
			ReportExpandArea[] childExpArr = expArea.getChildExpArea();
			if(childExpArr != null) {
				for(int loop=start; loop<childExpArr[0].getStartIndex(); loop++){
					int index = loop - start;
					if(index == 0){
						singleStartArr[index] = this.startIndex;
					}else{
						singleStartArr[index] = singleStartArr[index-1] + singleLenArr[index-1];						
					}
					singleLenArr[index] = 1;
				}
				for(int loop2=0; loop2<childExpArr.length; loop2++){
					childExpInstArr[loop2].calcSingleIndex();
					if(loop2 > 0){
						// Plain rows in the gap between the previous child's template end and this
						// child's template start.
						for(int loop=childExpInstArr[loop2-1].getTempEndIndex()+1; loop<childExpInstArr[loop2].getTempStartIndex(); loop++) {
							int index = loop - start;
							if(index == 0){
								singleStartArr[index] = this.startIndex;
							}else{
								singleStartArr[index] = singleStartArr[index-1] + singleLenArr[index-1];						
							}
							singleLenArr[index] = 1;
						}
					}
				}
				// Trailing plain rows after the last child area, up to the end of the template
				// area.
				for(int loop=childExpInstArr[childExpInstArr.length-1].getTempEndIndex()+1; loop<=expArea.getEndIndex(); loop++){
					int index = loop - start;
					if(index == 0){
						singleStartArr[index] = this.startIndex;
					}else{
						singleStartArr[index] = singleStartArr[index-1] + singleLenArr[index-1];						
					}
					singleLenArr[index] = 1;	
				}
			} else {
				for(int loop=start; loop<=expArea.getEndIndex(); loop++){
					int index = loop - start;
					if(index == 0){
						singleStartArr[index] = this.startIndex;
					}else{
						singleStartArr[index] = singleStartArr[index-1] + singleLenArr[index-1];						
					}
					singleLenArr[index] = 1;
				}				
			}
		}

	}
	
	/**
	 * Filled by calculateRowSkeleton in dataset order; one placeholder with dataSetIndex -1 when
	 * the dataset is empty.
	 */
	ArrayList<ExpOneRowInst> oneRowInstList = new ArrayList<ExpOneRowInst>(); // 自身的数据集行
	public ReportExpandRowInst(ReportInst repInst, ReportExpandArea expandArea){
		this.repInst = repInst;
		this.expandArea = expandArea;
	}
	
	public ExpOneRowInst newOneRowInst() {
		ExpOneRowInst expRowInst = new ExpOneRowInst();
		oneRowInstList.add(expRowInst);
		return expRowInst;
	}

	ReportExpandArea expandArea; // 展开区域信息， 展开区域根据模板来定，动态的是数据集的记录数
	ReportExpandRowInst parentExpInst; // 父展开区域
	int expandCnt; // 展开数
	boolean noData; // 无数据
	
	// ----------- 行处理相关 -------------
	// 存储相关行信息，以便进行后续分析
	protected ArrayList<RepRowData> rowList = new ArrayList<RepRowData>();
	// 返回该单元格属于哪个展开行
	private int cellIndexOfPath(ReportCell cell, RepExpandRowPath path){
		// Matches by identity against each node's master cell, so the result is the nesting depth
		// of the area whose master is this cell, or -1.
		for(int loop=0; loop<path.pathInfo.size(); loop++){
			ExpOneRowInst node = path.pathInfo.get(loop);
			if(node.getMasterCell() == cell) {
				return loop;
			}
		}
		return -1;
	}
	// isStart: 是否是最左的路径
	// rowTmp 只用来用于拷贝行信息
	// 对于没有数据的行，同样需要进行复制。
	private void copyRowCells(ReportRowCol srcRow, ReportRowCol tgtRow, boolean isStart, 
			                  RepExpandRowPath path, boolean noData) {
		// Decides cell by cell what the buffer row receives. A cell that masters no area on the
		// path is copied only when isStart is true, so it appears once. The innermost area's
		// master cell is copied for every record, and masters of outer areas are set to null.
		tgtRow.setIndex(srcRow.getIndex());
		ReportCell[] cellArr = srcRow.getCellArr();
		ReportCell[] tgtCellArr = tgtRow.getCellArr();
		for(int loop=0; loop<cellArr.length; loop++) {
			ReportCell rc = cellArr[loop];
			if(rc == null) {
				tgtCellArr[loop] = null;
			} else {
				ReportCell masterCell = rc.getLeftMasterCell();
				if(masterCell == null){	
					int index = cellIndexOfPath(rc, path);
					if(index == -1) { // 不在展开路径里
						// 策略: 只在开始的时候拷贝
						if(isStart){
							tgtCellArr[loop] = cellArr[loop];							
						}else{
							tgtCellArr[loop] = null;
						}
					} else { // 在展开路径里
						if(index == path.nodeSize()-1) {
							// With no data, a blank clone keeps the cell's place without its
							// content.
							tgtCellArr[loop] = !noData ? cellArr[loop] : cellArr[loop].cloneBlankCell();
						} else {
							tgtCellArr[loop] = null;
						}
					}
				} else { // 是合并单元格
					// A merged cell follows its master: copied when the master is outside the path
					// or is the innermost area, copied as-is when the master's node has
					// dataSetIndex 0, otherwise set to null.
					int index = cellIndexOfPath(masterCell, path);
					// 主格不在展开路径里时随本行展开
					if(index == -1 || index == path.pathInfo.size()-1){
						tgtCellArr[loop] = !noData ? cellArr[loop] : cellArr[loop].cloneBlankCell();
					}else if(path.pathInfo.get(index).dataSetIndex == 0){
						tgtCellArr[loop] = cellArr[loop];
					} else {
						tgtCellArr[loop] = null;
					}
				}
			}
		}
	}
	// 处理创建行数据
	private void createRowData(ReportRowCol actRow, boolean isStart, RepExpandRowPath path, ReportRowCol rowTmp) {
		// Overload for rows of a record that has data.
		createRowData(actRow, isStart, path, rowTmp, false);
	}
	// 处理创建行数据
	private void createRowData(ReportRowCol actRow, boolean isStart, RepExpandRowPath path, ReportRowCol rowTmp, boolean noData) {
		// rowTmp is overwritten for every template row; the computed RepRowData keeps actRow as
		// its template row and is appended to rowList in output order.
		copyRowCells(actRow, rowTmp, isStart, path, noData);
		RepRowData rowData = ReportSingleRowInst.calcuateRowData(repInst, rowTmp, path);
		rowData.setRepRow(actRow);
		rowList.add(rowData);
	}
	// rowTmp 只用来用于拷贝行信息
	void calcuateRowData(ReportExpandRowInst expRowInst, boolean isStart, RepExpandRowPath path, ReportRowCol rowTmp) {
		if(!expRowInst.isNoData()){
			for(int loop=0; loop<expRowInst.oneRowInstList.size(); loop++) {
				ExpOneRowInst oneRow = expRowInst.oneRowInstList.get(loop);
				// Positions the cursor before any row is computed, so expressions for these rows
				// read this record.
				oneRow.jumpDataSetIndex();
				
				// The first record pushes this level's node and later records replace it, so path
				// depth stays equal to nesting depth while siblings iterate.
				if(loop == 0) { // 只有第一个索引会拷贝单元格
					path.addNode(oneRow);
				} else {
					path.pathInfo.set(path.nodeSize()-1, oneRow); // 替换最后一个节点
				}
				
				ReportExpandArea[] childExpAreaArr = expRowInst.expandArea.getChildExpArea();
				if(childExpAreaArr != null) { // 存在子展开行
					// 第一个展开之前的原始行
					for(int loop2=expRowInst.expandArea.getStartIndex(); loop2<childExpAreaArr[0].getStartIndex(); loop2++){
						ReportRowCol actRow = repInst.repContext.repTemp.getReportRow(loop2);
						createRowData(actRow, isStart && loop == 0, path, rowTmp);
					}
					for(int loop2=0; loop2<childExpAreaArr.length; loop2++) {
						ReportExpandRowInst childRowInst = oneRow.getChildExpInstArr()[loop2];
						if(loop2 > 0) {
							// 中间展开之间的原始行
							for(int loop3=childExpAreaArr[loop2-1].getEndIndex()+1; loop3<childExpAreaArr[loop2].getStartIndex(); loop3++){
								ReportRowCol actRow = repInst.repContext.repTemp.getReportRow(loop3);
								createRowData(actRow, isStart && loop == 0, path, rowTmp);
							}
						}
						// The child instance built for this record emits its own rows and pops its
						// own node, so this level's node is last again for the next iteration.
						calcuateRowData(childRowInst, isStart && loop == 0, path, rowTmp);
					}
					// 最后一个展开之后的原始行
					for(int loop2=childExpAreaArr[childExpAreaArr.length-1].getEndIndex()+1; loop2<=expRowInst.expandArea.getEndIndex(); loop2++){
						ReportRowCol actRow = repInst.repContext.repTemp.getReportRow(loop2);
						createRowData(actRow, isStart && loop == 0, path, rowTmp);
					}
				} else { // 无子展开行，直接拷贝
					for(int loop2=expRowInst.expandArea.getStartIndex(); loop2<=expRowInst.expandArea.getEndIndex(); loop2++){
						ReportRowCol actRow = repInst.repContext.repTemp.getReportRow(loop2);
						createRowData(actRow, isStart && loop == 0, path, rowTmp);
					}
				}
			}
			// Pops this level's node once all records are done, restoring the path for the caller.
			path.removeNode(path.nodeSize()-1);
		}else{ // 无数据情况
			// An empty dataset emits the template rows once, with the placeholder node on the path
			// and noData set so matching cells are blanked.
			path.addNode(expRowInst.oneRowInstList.get(0));  // 无数据只需要一行
			for(int loop2=expRowInst.expandArea.getStartIndex(); loop2<=expRowInst.expandArea.getEndIndex(); loop2++){
				ReportRowCol actRow = repInst.repContext.repTemp.getReportRow(loop2);
				createRowData(actRow, isStart, path, rowTmp, true);
			}
			path.removeNode(path.nodeSize()-1);
		}
	}
	@Override
	public void calculate() {
		// Here the skeleton is the record expansion itself; cell values are filled later by
		// calcuateRowData.
		calculateRowSkeleton();
	}
	@Override
	public void calcuateRowData() {
		ReportInstContext repContext = repInst.repContext;
		// The first template row of the area is cloned only to get a buffer row, which
		// copyRowCells overwrites for each template row.
		ReportRowCol repRow = repContext.repTemp.getReportRow(expandArea.getStartIndex());
		ReportRowCol rowTmp = (ReportRowCol)(repRow.clone()); 
		RepExpandRowPath path = new RepExpandRowPath();
		// The top-level call starts with isStart true and an empty path.
		calcuateRowData(this, true, path, rowTmp);
	}
	public void calculateRowSkeleton() {
		Expression exp = expandArea.getMasterCell().getExp();
		ReportInstContext repContext = repInst.repContext;
		DBTableObject tabObj = (DBTableObject)repContext.getVarValue(expandArea.getExpandDatasetCode());
		if(!tabObj.isEmpty()) {
			int cnt = 0;
			// Rewinds the cursor so iteration starts from the beginning wherever earlier code left
			// it.
			tabObj.reset();
			while(tabObj.next()) {
				ExpOneRowInst expRowInst = newOneRowInst();
				// Evaluated while the cursor sits on the current record, so the value belongs to
				// that record.
				expRowInst.setValue(exp.getResult(repContext));
				int rowIndex = tabObj.getIndex();
				expRowInst.setDataSetIndex(rowIndex);
				cnt++;
				ReportExpandArea[] childExpArr = expandArea.getChildExpArea();
				if(childExpArr != null) {
					ReportExpandRowInst[] expInstArr = new ReportExpandRowInst[childExpArr.length];
					for(int loop=0; loop<childExpArr.length; loop++) {
						// Each child instance is built and expanded while this dataset's cursor is
						// still on the current record.
						ReportExpandRowInst rowExpInst = new ReportExpandRowInst(repInst, childExpArr[loop]);
						rowExpInst.setParentExpInst(this);
						expInstArr[loop] = rowExpInst;
						rowExpInst.calculateRowSkeleton();
					}
					expRowInst.setChildExpInstArr(expInstArr);
				}
			}
			this.expandCnt = cnt;
			return;
		}
		
		// An empty dataset still yields one block, so the template rows are emitted once;
		// dataSetIndex -1 marks the placeholder.
		this.expandCnt = 1;
		this.noData = true;
		ExpOneRowInst expRowInst = newOneRowInst();
		//此处无需计算，没有数据集数据
		expRowInst.setDataSetIndex(-1);
	}
	@Override
	public int getTempStartIndex() {
		return expandArea.getStartIndex();
	}
	@Override
	public int getTempEndIndex() {
		return expandArea.getEndIndex();
	}
	@Override
	public void calcLenIndex(){
		this.lenIndex = 0;
		for(int loop=0; loop<oneRowInstList.size(); loop++){
			ExpOneRowInst oneRow = oneRowInstList.get(loop);
			oneRow.calcLenIndex();
			this.lenIndex += oneRow.getLenIndex();
		}
	}
	@Override
	public void calcStartEndIndex(int startIndex){
		this.startIndex = startIndex;
		endIndex = this.startIndex + this.lenIndex - 1;
		int nextStart = this.startIndex;
		for(int loop=0; loop<oneRowInstList.size(); loop++){
			ExpOneRowInst oneRow = oneRowInstList.get(loop);
			oneRow.calcStartEndIndex(nextStart);
			nextStart += oneRow.lenIndex;
		}
	}
	/**
	 * Reads each record's startIndex, so calcStartEndIndex must run first.
	 */
	public void calcSingleIndex() {
		for(int loop=0; loop<oneRowInstList.size(); loop++){
			ExpOneRowInst oneRow = oneRowInstList.get(loop);
			oneRow.calcSingleIndex();
		}
	}

	@Override
	public void getHtmlString(StringBuffer sbf, String repId) {
		// Emits rows in the order calcuateRowData appended them, so nothing is produced before
		// that method has run.
		for(int loop=0; loop<rowList.size(); loop++) {
			RepRowData rowData = rowList.get(loop);
			rowData.getHtmlString(sbf, repId);
		}
	}
	@Override
	public void createHSSFRow(ReportExportXlsContext repXlsContext) {
	}

	public ReportExpandRowInst getParentExpInst() {
		return parentExpInst;
	}
	public void setParentExpInst(ReportExpandRowInst parentExpInst) {
		this.parentExpInst = parentExpInst;
	}
	public boolean isNoData() {
		return noData;
	}
	public void setNoData(boolean noData) {
		this.noData = noData;
	}
	public ReportExpandArea getExpandArea() {
		return expandArea;
	}
}
