/*
 * Describes one template row or column: its index, height or width in twips, hidden flag, whether
 * it lies in an expand area and, for rows, its cells. Factory methods build instances from a row
 * index, a POI row or a column width, and each one is bound to its owning template. Rows render
 * themselves as HTML tr markup or as POI rows by handing each non-null cell the same output
 * target. Rows also answer lookups for the vertical-expand data set code, a cell by start column,
 * group cells by level, and the expand area starting at this index. Most methods log a warning
 * instead of working when the cell array is null.
 */
package com.syvalor.report;

import com.syvalor.exp.Expression;
import com.syvalor.util.log.AbstractLogger;

import java.io.Serializable;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * 报表模板行列设置
 *
 */
public class ReportRowCol implements Serializable,Cloneable{
	/**
	 * May be null; logNullCellsRow checks it before logging.
	 */
	static AbstractLogger logger=AbstractLogger.tryGetLog4jLogger();
	private static final long serialVersionUID = 1L;
	/** 行标示*/
	public static final String TYPE_ROW="R";
	/** 列标示*/
	public static final String TYPE_COL="C";
	/** 在扩展区内*/
	public static final int INEXPAND_YES=1;
	/** 不在扩展区内*/
	public static final int INEXPAND_NO=0;
	private int inExpand=INEXPAND_NO;
	/**
	 * Owning template; only the expand-area lookups read its expand-area lists. A clone shares the
	 * same template reference.
	 */
	private ReportTemp repTemp;
	private String rowCol;
	private int index;
	private int widthHeight;
	/**
	 * Entries may be null (for example, positions covered by merged cells), and every loop over
	 * this array skips them.
	 */
	private ReportCell[] cellArr;
	private String expandDataSetCode;
	private boolean hide;
	
	/**
	 * 行或者列标识
	 * @see #TYPE_ROW
	 */
	public String getRowCol() {
		return rowCol;
	}
	public void setRowCol(String rowCol) {
		this.rowCol = rowCol;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * 行高或者列款,单位为：Twip
	 * @return
	 */
	public int getWidthHeight() {
		return widthHeight;
	}
	public void setWidthHeight(int widthHeight) {
		this.widthHeight = widthHeight;
	}
	/**
	 * Private constructor, so instances come only from the factory methods, each of which binds
	 * the template.
	 */
	private ReportRowCol(ReportTemp repTemp) {
		this.repTemp=repTemp;
	}
	/**
	 * 根据行号创建行实例,行高为0
	 * @param rowIndex
	 * @return
	 */
	public static ReportRowCol getInstFromRowIndex(ReportTemp repTemp,int rowIndex) {
		ReportRowCol repRow=new ReportRowCol(repTemp);
		repRow.rowCol=TYPE_ROW;
		repRow.index=rowIndex;
		repRow.widthHeight=0;		
		return repRow;
	}
	
	
	public static ReportRowCol getInstFromHSSFRow(ReportTemp repTemp,HSSFRow row) {
		ReportRowCol repRow=new ReportRowCol(repTemp);
		repRow.rowCol=TYPE_ROW;
		repRow.index=row.getRowNum();
		// POI reports row height in twips, the same unit stored for columns.
		repRow.widthHeight=row.getHeight();
		repRow.hide=row.getZeroHeight();
		return repRow;
	}
	
	public static ReportRowCol getInstFromColWidth(ReportTemp repTemp,int index,int colWidth,boolean hidden) {
		ReportRowCol repRow=new ReportRowCol(repTemp);
		repRow.rowCol=TYPE_COL;
		repRow.index=index;
		repRow.widthHeight=colWidth;
		repRow.hide=hidden;
		return repRow;
	}
	/**
	 * 行的单元格数组 
	 * @return
	 */
	public ReportCell[] getCellArr() {
		return cellArr;
	}
	
	public void setCellArr(ReportCell[] cellArr) {
		this.cellArr = cellArr;
	}
	public void getStartTrHtmlStr(StringBuffer sbf) {
		/** Twip 转化为 pt 除以 20 */
		int h=ReportUtil.pt_20ToPx(this.widthHeight);
		sbf.append("\r\n<tr onclick='selRepInstRow(this);' ");
		if (!this.hide){
			// Hidden rows get display:none and no height. A visible row whose size is -1 gets no
			// height attribute, so the browser sizes it.
			if (this.widthHeight!=-1) 
				sbf.append(" height=").append(h)
					.append(" style=\"height:").append(h).append("px;\"");
		}
		else sbf.append(" style=\"display:none;\"");
		sbf.append(">");
	}
	
	public void logNullCellsRow() {
		String warnMsg=new StringBuilder("not found cell in reportTempRow(Index:"+this.index+"),it maybe all merged cells").toString();
		if (ReportRowCol.logger!=null)
			ReportRowCol.logger.warn(warnMsg);		
	}
	
	/**
	 * 返回当前行的html string <br>
	 * 包括&lt;tr&gt;之后的内容
	 */
	public void getHtmlString(StringBuffer sbf,String repId){
		// Builds the full row: the opening tr, each non-null cell in array order, then the closing
		// tag, even when there are no cells.
		this.getStartTrHtmlStr(sbf);
		if (this.cellArr!=null){
			for (int j = 0; j < this.cellArr.length; j++) {
				ReportCell repCell=this.cellArr[j];
				if (repCell==null)
					continue;	
				repCell.getHtmlString(sbf, repId);
			}
		}
		else this.logNullCellsRow();
		
		sbf.append("\r\n</tr>");
	}
	/**
	 * 返回当前行依赖的数据集代码
	 * @param repTemp
	 */
	public String getExpandDataSetCode(ReportTemp repTemp) {
		// Only the first cell with vertical expansion counts; its data set code is cached for the
		// no-argument getter and returned. That cell must hold an expression that references a
		// data set, or a RuntimeException is thrown. With no vertical-expand cell, the method
		// returns null and leaves the cached code unchanged.
		if (this.cellArr!=null){
			for (int i = 0; i < this.cellArr.length; i++) {
				ReportCell cellTmp = this.cellArr[i];
				if (cellTmp == null)
					continue;
				if (cellTmp.getExpand()!=ReportCell.EXPAND_VERT) 
					continue;
				//单元格表达式扩展
				if (cellTmp.getExp() == null) {
					throw new RuntimeException("expand cell's content must be a expression");
				}
				Expression exp = cellTmp.getExp();
				String code = ReportUtil.findDataSetInExp(exp,repTemp);// 可能为null
				if (code==null) {
					throw new RuntimeException("not found dataset in exp:"+cellTmp.getContent());
				}
				this.expandDataSetCode = code;
				return code;
			}
		}
		else this.logNullCellsRow();
		return null;
	}
	
	/**
	 * 在报表中创建HSSFRow对象(xls)
	 * @param repXlsContext
	 * @param otherInfo2Sheet
	 */
	public void createHSSFRow(ReportExportXlsContext repXlsContext,boolean otherInfo2Sheet) {
		HSSFSheet sheet=repXlsContext.getSheet();
		// Reuses an existing sheet row at this index, so writing a row twice overwrites its height
		// instead of adding a new row.
		HSSFRow hssfRow = sheet.getRow(this.index);
		if (hssfRow==null)
			hssfRow=sheet.createRow(this.index);
		hssfRow.setHeight((short) this.widthHeight);
		// Only sets zero height and never clears it, so a row already hidden in the sheet stays
		// hidden.
		if (this.hide) hssfRow.setZeroHeight(true);
		if (this.cellArr!=null){
			for (int j = 0; j < this.cellArr.length; j++) {
				ReportCell repCell=this.cellArr[j];
				if (repCell==null)
					continue;	
				repCell.createHSSFCell(repXlsContext, hssfRow,otherInfo2Sheet);
			}
		}	
		else this.logNullCellsRow();
	}
	
	public String getExpandDataSetCode() {
		return expandDataSetCode;
	}
	/**
	 * 查找指定列的单元格
	 * @param colIndex
	 * @return
	 */
	public ReportCell getReportCell(int colIndex) {
		if (this.cellArr!=null){
			for (int j = 0; j < this.cellArr.length; j++) {
				ReportCell repCell=this.cellArr[j];
				if (repCell==null)
					continue;
				// Matches only a cell's start column, so asking for column 3 when a cell spans
				// columns 2 to 4 returns null.
				if (repCell.getStartCol()==colIndex)
					return repCell;
			}
		}
		else this.logNullCellsRow();
		return null;
	}
	/**
	 * 如果该行正好为展开区域的第一行,则返回该展开区域实例
	 * @return
	 */
	public ReportExpandArea getRowExpandArea() {
		// Only rows flagged as inside an expand area search the list, and only the area whose
		// start index equals this row's index is returned, so later rows inside the same area get
		// null.
		if (this.inExpand==INEXPAND_YES){	
			for (int i = 0; i < repTemp.getRowExpandAraList().size(); i++) {
				ReportExpandArea expArea=repTemp.getRowExpandAraList().get(i);
				if (expArea.getStartIndex()==this.index)
					return expArea;
			}
			return null;
		}
		else return null;
	}
	
	/**
	 * Column counterpart of getRowExpandArea, searching the template's column expand-area list.
	 */
	public ReportExpandArea getColExpandArea() {
		if (this.inExpand==INEXPAND_YES){	
			for (int i = 0; i < repTemp.getColExpandAraList().size(); i++) {
				ReportExpandArea expArea=repTemp.getColExpandAraList().get(i);
				if (expArea.getStartIndex()==this.index)
					return expArea;
			}
			return null;
		}
		else return null;
	}
	
	public boolean hasRowGroupInfo() {
		ReportCell[] repCellArr=this.getCellArr();
		if (repCellArr!=null){
			for (int cellIndex = 0; cellIndex < repCellArr.length; cellIndex++) {
				if (repCellArr[cellIndex]==null)
				continue;
				String groupInfo=repCellArr[cellIndex].getGroupInfo();
				if (groupInfo!=null&&!"".equals(groupInfo))
					return true;
			}
			return false;
		}
		else return false;
	}
	
	/**
	 * Prefix match against groupInfo using groupLevel exactly as passed, with no underscore added;
	 * the first matching non-null cell wins.
	 */
	public ReportCell getGroupCellByLevel(String groupLevel) {
		ReportCell[] repCellArr=this.getCellArr();
		for (int i = 0; i < repCellArr.length; i++) {
			String grpInfo=repCellArr[i]==null?null:repCellArr[i].getGroupInfo();
			if (grpInfo!=null&&grpInfo.startsWith(groupLevel)) {
				return repCellArr[i];
			}
		}
		return null;
	}
	/**
	 * 
	 * @param groupLevel 格式_[0-9]+，比如_0,_1,_23
	 * @param cellList
	 */
	public void getGroupedCellByLevel(String groupLevel,List<ReportCell> cellList) {
		// The list is cleared first, so it ends up holding only this call's matches.
		cellList.clear();
		ReportCell[] repCellArr=this.getCellArr();
		// An underscore is prepended here, so callers pass the bare level. Because the match is a
		// prefix match, level "1" becomes "_1" and matches groupInfo beginning "_1" as well as
		// "_10".
		groupLevel="_"+groupLevel;
		for (int i = 0; i < repCellArr.length; i++) {
			String grpInfo=repCellArr[i]==null?null:repCellArr[i].getGroupInfo();
			if (grpInfo!=null&&grpInfo.startsWith(groupLevel)) {
				cellList.add(repCellArr[i]);
			}
		}
	}
	public boolean isHide() {
		return hide;
	}
	public void setHide(boolean hide) {
		this.hide = hide;
	}
	public int getInExpand() {
		return inExpand;
	}
	public void setInExpand(int inExpand) {
		this.inExpand = inExpand;
	}
	public Object clone() {
		ReportRowCol inst;
		try {
			inst = (ReportRowCol)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		// The clone gets its own array holding the same ReportCell objects and the same template.
		// Replacing a slot in the copy leaves the original's array intact, but changing a cell
		// affects both.
		if (this.cellArr!=null){
			inst.cellArr=new ReportCell[this.cellArr.length];
			System.arraycopy(this.cellArr, 0, inst.cellArr, 0, this.cellArr.length);
		}
		return inst;
	}
	
}
