/*
 * Pairs one template row definition with the cell instances produced for it. It renders them
 * either as an HTML table row into a shared buffer or as a POI row on the export sheet. The row
 * itself writes only the row tag or row height, and each cell writes its own content.
 */
package com.syvalor.report.inst2;

import com.syvalor.report.ReportCell;
import com.syvalor.report.ReportExportXlsContext;
import com.syvalor.report.ReportRowCol;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * 报表实例行数据
 */
public class RepRowData
{
	private ReportRowCol repRow; // 模板报表行定义
	/**
	 * Used as the sheet row number in createHSSFRow, where an existing row at that index is reused
	 * rather than replaced.
	 */
	private int rowIndex; // 该实例行在实例报表所属表头的行索引
	protected ArrayList<ReportCellInst> cellList = new ArrayList<ReportCellInst>(); // 行单元格数据列表

	public RepRowData(ReportRowCol repRow, int rowIndex)
	{
		this.repRow = repRow;
		this.rowIndex = rowIndex;
	}

	public ArrayList<ReportCellInst> getCellList()
	{
		return cellList;
	}
	
	public void setCellList(ArrayList<ReportCellInst> cellList)
	{
		this.cellList = cellList;
	}

	public ReportRowCol getRepRow()
	{
		return repRow;
	}



	public void setRepRow(ReportRowCol repRow)
	{
		this.repRow = repRow;
	}

	public void getHtmlString(StringBuffer sbf, String repId)
	{
		// 生成行标签
		repRow.getStartTrHtmlStr(sbf);

		// 输出行下包含的单元格信息
		for (int j = 0; j < cellList.size(); j++)
		{
			ReportCellInst repCellInst = cellList.get(j);
			repCellInst.getHtmlString(sbf, repId);
		}
		// 生成行结束标签
		sbf.append("\r\n</tr>");
	}

	public void createHSSFRow(ReportExportXlsContext repXlsContext)
	{
		HSSFSheet sheet = repXlsContext.getSheet();
		HSSFRow hssfRow = ReportCell.getOrCreateRow(sheet, rowIndex);
		// Hidden template rows keep their place in the sheet but get zero height; otherwise the
		// template's size value is cast to the short that POI expects.
		if (repRow.isHide())
			hssfRow.setZeroHeight(true);
		else
			hssfRow.setHeight((short) repRow.getWidthHeight());

		// 设置行单元格
		for (int j = 0; j < cellList.size(); j++)
		{
			ReportCellInst repCellInst = cellList.get(j);
			repCellInst.createHSSFCell(repXlsContext, hssfRow);
		}
	}
}
