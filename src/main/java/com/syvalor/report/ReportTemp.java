/*
 * Holds one report template (rows, columns, fonts, styles, cells, parameters and data sets) and
 * derives from it what rendering and export need. After the lists are set, the package-private
 * steps link cells to their rows and columns, attach to each expanding cell the cells that follow
 * it, build row and column expand areas from those groups, and then nest the areas.
 * generateExpandArea reads the belong arrays set by generateCellBelongArr, and
 * generateExpandAreaRel nests the areas generateExpandArea builds, so they run in that order. The
 * template renders as the head of an HTML table or exports to an .xls workbook, with parameters
 * and data sets kept as extra sheets or as XML in the summary comments. newReportInst builds
 * instances from a context tied to this template.
 */
package com.syvalor.report;

import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.report.inst.ReportInst;
import com.syvalor.util.XmlUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ReportTemp 模板定义类. 
 */
public class ReportTemp implements Serializable
{

    /**
     * May be null; every use in this class checks for null first.
     */
    static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	
	private static final long serialVersionUID = 1L;

	/**
	 * 报表模板Id
	 */
	private String id;
	
	/**
	 * 报表模板名称
	 */
	private String name;
		
	/**
	 * 是否为填报报表,值为0/1
	 */
	private int fillRep;
			
	/**
	 * 报表提交后，处理报表的Action
	 */
	private String reportAction;
	
	/**
	 * 横向行定义
	 */
	private List<ReportRowCol> rowList;
	
	/**
	 * 横向列定义
	 */
	private List<ReportRowCol> colList;
	
	/**
	 * 字体定义
	 */
	private List<ReportFont> fontList;
	
	/**
	 * 样式定义
	 */
	private List<ReportStyle> styleList;
	
	/**
	 * 单元格列表
	 */
	private List<ReportCell> cellList;
	
	/**
	 * 参数列表
	 */
	private List<ReportParameter> paramList;

	/**
	 * 数据集列表
	 */
	private List<ReportDataSet> dataSetList;
	
	/**
	 * 展开的行区域列表，不含二级等展开区域
	 */
	private List<ReportExpandArea> rowExpandAraList;
	
	/**
	 * 展开的列区域，不含二级等展开区域
	 */
	private List<ReportExpandArea> colExpandAraList;
	
	/**
	 * 缺省构造函数
	 */
	ReportTemp()
	{
		
	}
	
	/**
	 * 报表模板Id
	 * @return
	 */
	public String getId() 
	{
		return id;
	}
	
	/**
	 * 报表模板Id
	 * @param id
	 */
	public void setId(String id) 
	{
		this.id = id;
	}
	
	/**
	 * 报表模板名称
	 * @return
	 */
	public String getName() 
	{
		return name;
	}
	
	/**
	 * 报表模板名称
	 * @param name
	 */
	public void setName(String name) 
	{
		this.name = name;
	}
	
	/**
	 * 是否为填报报表,值为0/1
	 * @return
	 */
	public int getFillRep() 
	{
		return fillRep;
	}
	
	/**
	 * 是否为填报报表
	 * @param fillRep
	 */
	public void setFillRep(int fillRep) 
	{
		this.fillRep = fillRep;
	}
	
	/**
	 * 横向行定义
	 * @return
	 */
	public List<ReportRowCol> getRowList() 
	{
		return rowList;
	}
	
	/**
	 * 横向行定义
	 * @param rowList
	 */
	public void setRowList(List<ReportRowCol> rowList) 
	{
		this.rowList = rowList;
	}
	
	/**
	 * 横向列定义
	 * @return
	 */
	public List<ReportRowCol> getColList() 
	{
		return colList;
	}
	
	/**
	 * 横向列定义
	 * @param colList
	 */
	public void setColList(List<ReportRowCol> colList) 
	{
		this.colList = colList;
	}
	
	/**
	 * 字体定义
	 * @return
	 */
	public List<ReportFont> getFontList() 
	{
		return fontList;
	}
	
	/**
	 * 字体定义
	 * @param fontList
	 */
	public void setFontList(List<ReportFont> fontList) 
	{
		this.fontList = fontList;
	}
	
	/**
	 * 样式定义
	 * @return
	 */
	public List<ReportStyle> getStyleList() 
	{
		return styleList;
	}
	
	/**
	 * 样式定义
	 * @param styleList
	 */
	public void setStyleList(List<ReportStyle> styleList) 
	{
		this.styleList = styleList;
	}
	
	/**
	 * 单元格列表
	 * @return
	 */
	public List<ReportCell> getCellList() 
	{
		return cellList;
	}
	
	/**
	 * 单元格列表
	 * @param cellList
	 */
	public void setCellList(List<ReportCell> cellList) 
	{
		this.cellList = cellList;
	}
	
	/**
	 * 根据编码查找数据集
	 * @param dataSetCode
	 * @return
	 */
	public ReportDataSet findDataSet(String dataSetCode)
	{
		// Linear scan that returns the first data set whose code equals dataSetCode, or null when
		// none matches. dataSetList must already be set, for example by fetchTempOtherInfo or
		// setDataSetList.
		for (int i = 0; i < dataSetList.size(); i++) {
			ReportDataSet dataSet = dataSetList.get(i);
			if (dataSet.getDataSetCode().equals(dataSetCode)) {
				return dataSet;
			}
		}
		return null;
	}

	/**
	 * 生成展开单元格的从属单元格数组
	 */
	void generateCellBelongArr() {
		// One scratch list is reused for every expanding cell and cleared after each toArray, so
		// one belong array never picks up another cell's members. Cells that expand neither way
		// are left without a belong array.
		ArrayList<ReportCell> cellListTmp = new ArrayList<ReportCell>();
		for (int j = 0; j < cellList.size(); j++) {
			ReportCell repCell = cellList.get(j);
			int expand = repCell.getExpand();
			if (expand == ReportCell.EXPAND_VERT) {
				// For a vertical expander, the members are the cells on its start row; see
				// findCellsByLeftMasterCell.
				this.findCellsByLeftMasterCell(repCell, cellListTmp);
				ReportCell[] rcArr = new ReportCell[cellListTmp.size()];
				repCell.setBelongCellArr(cellListTmp.toArray(rcArr));
				cellListTmp.clear();
			} else if (expand == ReportCell.EXPAND_HORI) {
				// For a horizontal expander, the members are the cells in its start column; see
				// findCellsByTopMasterCell.
				this.findCellsByTopMasterCell(repCell, cellListTmp);
				ReportCell[] rcArr = new ReportCell[cellListTmp.size()];
				repCell.setBelongCellArr(cellListTmp.toArray(rcArr));
				cellListTmp.clear();
			}
		}
	}
	
	/**
	 * 计算行列的关联信息
	 */
	void generateRowColRelatedCellInfo() {
		// Each row gets an array indexed by column, where slot j holds the cell that starts at
		// that row and column j. Columns covered by a merged cell stay null. Example: in row 0, a
		// cell spanning columns 0-1 and a cell at column 2 give [c0, null, c2]. A start column at
		// or beyond colList.size() throws IndexOutOfBoundsException.
		ArrayList<ReportCell> cellListTmp = new ArrayList<ReportCell>(colList.size());
		for (int i = 0; i < colList.size(); i++) {
			cellListTmp.add(null);		    
		}
		for (int i = 0; i < rowList.size(); i++) {
			ReportRowCol currRepRow = rowList.get(i);
			for (int j = 0; j < cellList.size(); j ++) {
				ReportCell repCell = cellList.get(j);
				if (i == repCell.getStartRow().intValue()) {
					// If two cells share a start position, the later one in cellList takes the
					// slot.
					cellListTmp.set(repCell.getStartCol().intValue(), repCell);
				}
			}
			ReportCell[] rcArr = new ReportCell[cellListTmp.size()];
			currRepRow.setCellArr(cellListTmp.toArray(rcArr));
			// Resets every slot so the next row does not inherit cells from this one.
			for (int j = 0; j < colList.size(); j++) {
			    cellListTmp.set(j, null);		    
			}
		}
		// The second pass reuses the list, now sized to the row count, to build per-column arrays
		// indexed by row.
		cellListTmp.clear();
		for (int i = 0; i < rowList.size(); i++) {
			cellListTmp.add(null);		    
		}
		for (int i = 0; i < colList.size(); i++) {
			ReportRowCol currRepCol = colList.get(i);
			for (int j = 0; j < cellList.size(); j ++) {
				ReportCell repCell = cellList.get(j);
				if (i == repCell.getStartCol().intValue()) {
					cellListTmp.set(repCell.getStartRow().intValue(), repCell);
					// Each cell is also given the column object of its start column.
					repCell.setRepCol(currRepCol);
				}
			}
			ReportCell[] rcArr = new ReportCell[cellListTmp.size()];
			currRepCol.setCellArr(cellListTmp.toArray(rcArr));
			for (int j = 0; j < rowList.size(); j++) {
			    cellListTmp.set(j, null);		    
			}
		}
	}

	/**
	 * 查找从属于leftMasterCell的单元格
	 * @param leftMasterCell 左侧主单元格
	 * @param list 符合条件的单元格
	 */
	void findCellsByLeftMasterCell(ReportCell leftMasterCell, ArrayList<ReportCell> list)
	{
		// A cell belongs to the master if it is already linked to it by identity, or if it is a
		// non-expanding cell on the master's start row. The master itself is vertical, so the
		// second test never adds it. When a second vertical master shares the row, a default cell
		// that is already linked elsewhere is relinked to this master and added again. That cell
		// then appears in both belong arrays and keeps the link to the master processed last.
		for (int i = 0; i < cellList.size(); i++) {
			ReportCell repCell = cellList.get(i);
			if (repCell.getLeftMasterCell() == leftMasterCell) {
				list.add(repCell);
			} else if (repCell.getExpand() == ReportCell.EXPAND_DEFAULT) {
				if (repCell.getStartRow().intValue() == leftMasterCell.getStartRow().intValue()) {
					// The link is recorded here and is what generateExpandAreaRel later compares
					// against.
					repCell.setLeftMasterCell(leftMasterCell);
					list.add(repCell);
				}
			}
		}
	}

	/**
	 * 查找从属于topMasterCell的单元格
	 * @param topMasterCell 上侧主单元格
	 * @param list 符合条件的单元格
	 */
	void findCellsByTopMasterCell(ReportCell topMasterCell, ArrayList<ReportCell> list)
	{
		// Same as findCellsByLeftMasterCell with rows and columns swapped: default cells in the
		// master's start column are claimed and linked through setTopMasterCell.
		for (int i = 0; i < cellList.size(); i++) {
			ReportCell repCell = cellList.get(i);
			if (repCell.getTopMasterCell() == topMasterCell) {
				list.add(repCell);
			} else if (repCell.getExpand() == ReportCell.EXPAND_DEFAULT) {
				if (repCell.getStartCol().intValue() == topMasterCell.getStartCol().intValue()) {
					repCell.setTopMasterCell(topMasterCell);
					list.add(repCell);
				}
			}
		}
	}

	/**
	 * 根据展开单元格及其从属单元格生成行、列展开区域
	 */
	void generateExpandArea()
	{
		// Each expanding cell's area is the bounding box of the master cell and its belong cells.
		// Example: a master at row 2, column 1, with members at (2,0) and (2,3)-(3,3), gives rows
		// 2-3 and columns 0-3. Each call appends to the lists without clearing them. The lists are
		// created lazily and stay null when no cell expands.
		for (int i = 0; i < cellList.size(); i++) {
			ReportCell repCell = cellList.get(i);
			int expand = repCell.getExpand();
			if (expand == ReportCell.EXPAND_VERT) {
				int startRow = repCell.getStartRow().intValue();
				int endRow = repCell.getEndRow().intValue();
				int startCol = repCell.getStartCol().intValue();
				int endCol = repCell.getEndCol().intValue();
				// Requires generateCellBelongArr to have set this array.
				ReportCell[] flwCellArr = repCell.getBelongCellArr();
				int startIndex;
				int endIndex;
				for (int j = 0; j < flwCellArr.length; j++) {
					startIndex = flwCellArr[j].getStartRow().intValue();
					endIndex = flwCellArr[j].getEndRow().intValue();
					if (startIndex < startRow) {
						startRow = startIndex;
					}
					if (endIndex > endRow) {
						endRow = endIndex;
					}
					startIndex = flwCellArr[j].getStartCol().intValue();
					endIndex = flwCellArr[j].getEndCol().intValue();
					if (startIndex < startCol) {
						startCol = startIndex;
					}
					if (endIndex > endCol) {
						endCol = endIndex;
					}
				}
				for (int j = startRow; j <= endRow; j++) {
					// Every row inside the vertical area is flagged as in an expand region; the
					// indexes come from cell bounds, so they must lie inside rowList.
					ReportRowCol rc = getRowList().get(j);
					rc.setInExpand(ReportRowCol.INEXPAND_YES);
				}
				// A row area is built with its row range first, then its column range.
				ReportExpandArea repExpArea = new ReportExpandArea("R", startRow, endRow, startCol, endCol, repCell);
				if (rowExpandAraList == null) {
					rowExpandAraList = new ArrayList<ReportExpandArea>();
				}
				rowExpandAraList.add(repExpArea);
			} else if (expand == ReportCell.EXPAND_HORI) {
				int startCol = repCell.getStartCol().intValue();
				int endCol = repCell.getEndCol().intValue();
				int startRow = repCell.getStartRow().intValue();
				int endRow = repCell.getEndRow().intValue();
				ReportCell[] flwCellArr = repCell.getBelongCellArr();
				int startIndex;
				int endIndex;
				for (int j = 0; j < flwCellArr.length; j++) {
					startIndex = flwCellArr[j].getStartCol().intValue();
					endIndex = flwCellArr[j].getEndCol().intValue();
					if (startIndex < startCol) {
						startCol = startIndex;
					}
					if (endIndex > endCol) {
						endCol = endIndex;
					}
					startIndex = flwCellArr[j].getStartRow().intValue();
					endIndex = flwCellArr[j].getEndRow().intValue();
					if (startIndex < startRow) {
						startRow = startIndex;
					}
					if (endIndex > endRow) {
						endRow = endIndex;
					}
				}
				for (int j = startCol; j <= endCol; j++) {
					ReportRowCol rc = getColList().get(j);
					rc.setInExpand(ReportRowCol.INEXPAND_YES);
				}
				// A column area puts its column range first, then its row range, mirroring the
				// row-area argument order.
				ReportExpandArea repExpArea = new ReportExpandArea("C", startCol, endCol, startRow, endRow, repCell);
				if (colExpandAraList == null) {
					colExpandAraList = new ArrayList<ReportExpandArea>();
				}
				colExpandAraList.add(repExpArea);
			}
		}
	}

	/**
	 * 建立展开区域的父子关系，子区域从顶层列表中移除
	 */
	void generateExpandAreaRel()
	{
		// Area B becomes a child of area A when B's master cell has A's master cell as its left
		// (or, for columns, top) master. Children are collected during the scan and removed only
		// afterwards, so indexes do not shift mid-loop and nesting of any depth is kept. Example:
		// A over B over C gives A children [B] and B children [C], then B and C leave the
		// top-level list, leaving only A.
		ArrayList<ReportExpandArea> areaList = new ArrayList<ReportExpandArea>();
		// Created on first use and shared by both passes; it is emptied after the row pass.
		ArrayList<ReportExpandArea> removeList = null;
		if (rowExpandAraList != null) {
			for (int i = 0; i < rowExpandAraList.size(); i++) {
				areaList.clear();
				ReportExpandArea rowExp = rowExpandAraList.get(i);
				ReportCell rc = rowExp.getMasterCell();
				for (int j = 0; j < rowExpandAraList.size(); j++) {
					ReportExpandArea rowExp2 = rowExpandAraList.get(j);
					// Identity check so an area is never its own child.
					if (rowExp2 == rowExp) {
						continue;
					}
					if (rowExp2.getMasterCell().getLeftMasterCell() == rc) {
						areaList.add(rowExp2);
					}
				}
				if (areaList.size() > 0) {
					ReportExpandArea[] childExps = new ReportExpandArea[areaList.size()];
					childExps = areaList.toArray(childExps);
					rowExp.setChildExpArea(childExps);
					if (removeList == null) {
						removeList = new ArrayList<ReportExpandArea>();
					}
					removeList.addAll(areaList);
				}
			}
			if (removeList != null) {
				rowExpandAraList.removeAll(removeList);
				removeList.clear();
			}
		}
		if (colExpandAraList != null) {
			for (int i = 0; i < colExpandAraList.size(); i++) {
				areaList.clear();
				ReportExpandArea rowExp = colExpandAraList.get(i);
				ReportCell rc = rowExp.getMasterCell();
				for (int j = 0; j < colExpandAraList.size(); j++) {
					ReportExpandArea rowExp2 = colExpandAraList.get(j);
					if (rowExp2 == rowExp) {
						continue;
					}
					if (rowExp2.getMasterCell().getTopMasterCell() == rc) {
						areaList.add(rowExp2);
					}
				}
				if (areaList.size() > 0) {
					ReportExpandArea[] childExps = new ReportExpandArea[areaList.size()];
					childExps = areaList.toArray(childExps);
					rowExp.setChildExpArea(childExps);
					if (removeList == null) {
						removeList = new ArrayList<ReportExpandArea>();
					}
					removeList.addAll(areaList);
				}
			}
			if (removeList != null && removeList.size() > 0) {
				colExpandAraList.removeAll(removeList);
				removeList.clear();
			}
		}
	}
		
	/**
	 * 报表模板获取Html
	 * @param sbf 输出报表
	 * @param repId 报表标签Id
	 * @param repContext 报表上下文，如果为null的表，不生成参数，也不生成编辑信息
	 */
	public void getTableStyleHtmlString(StringBuffer sbf, String repId, ReportInstContext repContext)
	{
		//1，生成style
		sbf.append("<style>\r\n");
		// Each style writes its own CSS rules for this repId, then three fixed classes for edit
		// and selection states are added.
		for (int i = 0; i < styleList.size(); i++) {
			ReportStyle repStyle = styleList.get(i);
			repStyle.getHtmlString(sbf, repId);
		}
		sbf.append(".editedCell {").append(ReportStyle.EDITED_CELL_STYLE).append("}\r\n");
		sbf.append(".activeEditCell {").append(ReportStyle.ACTIVE_EDIT_CELL_STYLE).append("}\r\n");
		sbf.append(".selectedRow {").append(ReportStyle.SELECTED_ROW_STYLE).append("}\r\n");
		sbf.append("</style>\r\n");

		//2，生成table定义
		int tabWidth = 0;
		// The sum covers only non-hidden columns, in the same 1/256-character unit the Excel
		// export uses.
		for (int i = 0; i < colList.size(); i++) {
			ReportRowCol repCol = colList.get(i);
			if (repCol.isHide() == false) {
				tabWidth += repCol.getWidthHeight();
			}
		}
		// The template id goes in a hidden div whose id is prefixed with repId, so several reports
		// can share one page.
		sbf.append("<div id=\"").append(repId).append("_repTempId\" style='display:none'>").append(id).append("</div>\r\n");
		if (repContext != null) {
			//2.1，生成参数信息
			sbf.append("<div id=\"").append(repId).append("_parameter\" style='display:none'>{");
			int param2ClientCnt = 0;
			for (int i = 0; i < paramList.size(); i++) {
				ReportParameter repParam = paramList.get(i);
				String paramCode = repParam.getParamCode();
				// The counter only places the commas between entries and always equals i here.
				if (param2ClientCnt > 0) {
					sbf.append(",");
				}
				sbf.append("\"").append(paramCode).append("\":\"");
				Object paramValue = repContext.getParameterValue(paramCode);
				appendJsonText(sbf, (paramValue != null) ? paramValue.toString() : "");
				sbf.append("\"");
				param2ClientCnt ++;
			}
			sbf.append("}</div>\r\n");

			//2.2生成编辑信息，如果是填报报表
			if (fillRep == 1) {
				// The table-metadata service is obtained from ObjFactory under the key
				// DBTableOper.
				DBTableOper tabOper = (DBTableOper)ObjFactory.getInstance().getObjectByKey("DBTableOper");
				sbf.append("<div id=\"").append(repId).append("_editInfo\" style='display:none'>\r\n");
				for (int i = 0; i < cellList.size(); i++) {
					ReportCell repCell = cellList.get(i);
					if (repCell.getEditMode() != ReportCell.EDITMODE_NONE) {
						String tabName = repCell.getEditTableName();
						String fieldName = repCell.getEditTableField();
						DBTableInfor tabInfo;
						TabFieldDef fldDef = null;
						// Column metadata is read only when both table and field names are
						// non-empty. Otherwise fldDef stays null and no FIELD_TYPE or FIELD_LEN is
						// written, though EDIT_TABLE and EDIT_FIELD still are, and StringBuffer
						// writes a null name as the text null.
						if (tabName != null && !tabName.equals("") && fieldName != null && !fieldName.equals("")) {
							tabInfo = tabOper.getTabInfor(tabName);
							fldDef = tabInfo.getFieldDef(fieldName);
						}
						sbf.append("<span id=\"").append(repId).append("_").append(repCell.getId()).append("\" ");
						sbf.append("EDIT_MODE=\"").append(repCell.getEditMode()).append("\" ");
						sbf.append("EDIT_TABLE=\"").append(tabName).append("\" ");
						sbf.append("EDIT_FIELD=\"").append(fieldName).append("\" ");
						String fldZhName = repCell.getEditTabFldName();
						// The display name falls back to the field name when the cell has none.
						sbf.append("EDIT_FIELDMC=\"").append((fldZhName != null) ? fldZhName : fieldName).append("\" ");
						if (fldDef != null) {
							int fldType = fldDef.getFieldType();
							int typeInFormat;
							// Maps JDBC types to client type names. Decimal-like columns become
							// int or float depending on the cell's format, so a NUMERIC column
							// whose format the cell reports as integer yields int. Any type not
							// listed gets no FIELD_TYPE.
							switch(fldType) {
							case Types.DATE:
								sbf.append("FIELD_TYPE=\"date\" ");
								break;
							case Types.TIME:
								sbf.append("FIELD_TYPE=\"time\" ");
								break;
							case Types.TIMESTAMP:
								sbf.append("FIELD_TYPE=\"datetime\" ");
								break;
							case Types.CHAR:
							case Types.VARCHAR:
								sbf.append("FIELD_TYPE=\"string\" ");
								// Only character columns carry a length, taken from the column's
								// declared size.
								sbf.append("FIELD_LEN=\"").append(fldDef.getFieldSize()).append("\" ");
								break;
							case Types.DECIMAL:
							case Types.NUMERIC:
							case Types.DOUBLE:
							case Types.FLOAT:
								typeInFormat = repCell.getTypeFromFormat();
								if (typeInFormat == ReportCell.BIZFLDTYPE_INT) {
									sbf.append("FIELD_TYPE=\"int\" ");
								} else {
									sbf.append("FIELD_TYPE=\"float\" ");
								}
								break;
							case Types.BIGINT:
							case Types.INTEGER:
							case Types.SMALLINT:
								sbf.append("FIELD_TYPE=\"int\" ");
								break;
							}
						}
						String tmp = repCell.getEditValidate();
						// Validation and format attributes are written only when non-empty, inside
						// single quotes.
						if (tmp != null && !"".equals(tmp)) {
							sbf.append("EDIT_VALI='").append(tmp).append("' ");
						}
						String jsFormat = repCell.getJsFormat();
						if (jsFormat != null && !"".equals(jsFormat)) {
							sbf.append("FORMAT='").append(jsFormat).append("' ");
						}
						sbf.append(">");
						if (repCell.getEditMode() == ReportCell.EDITMODE_COMBO) {
							// Combo cells embed their option data for this context as JSON inside
							// the span.
							ReportDataSet.replaceData2Json(sbf, repCell.getRdEditData(repContext));
						}
						sbf.append("</span>");
						sbf.append("\r\n");
					}
				}				
				sbf.append("</div>\r\n");
			}
		}
		
		// The width is summed in 1/256-character units over visible columns only, and then
		// converted to pixels. The colgroup below lists only visible columns.
		tabWidth = ReportUtil.charWidth_256ToPx(tabWidth);
		// The same pixel width goes into both the width attribute and the CSS width. With a fixed
		// layout, the colgroup widths set the column sizes.
		sbf.append("<table id='").append(repId).append("' cellSpacing=0 cellPadding=0 width=").append(tabWidth);
		sbf.append(" style=\"background-color:white;width:").append(tabWidth).append("px;");
		sbf.append("table-layout:fixed;border-collapse:collapse\">");
        // 输出各列的宽度定义
		sbf.append("\r\n<colgroup>");
		for (int i = 0; i < colList.size(); i++) {
			ReportRowCol repCol = colList.get(i);
			// Hidden columns are skipped here too, matching the width sum above.
			if (repCol.isHide() == false) {
				sbf.append("\r\n<col style=\"width:").append(ReportUtil.charWidth_256ToPx(repCol.getWidthHeight())).append("px;\"></col>");
			}
		}
		sbf.append("\r\n</colgroup>");		
	}
		
	/**
	 * 以JSON字符串内容形式输出文本，HTML特殊字符以\\uXXXX形式输出
	 * @param sbf 输出
	 * @param text 文本
	 */
	private static void appendJsonText(StringBuffer sbf, String text)
	{
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				sbf.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029') {
				sbf.append(String.format("\\u%04x", (int) c));
			} else {
				sbf.append(c);
			}
		}
	}

	/**
	 * 报表模板获取Html
	 * @param repId String
	 * @return String
	 */
	public String getHtmlString(String repId)
	{
		// The initial capacity assumes about 32 characters per grid cell. A null context leaves
		// out the parameter and edit divs, and each row writes its own tr markup before the table
		// is closed.
		StringBuffer sbf = new StringBuffer(rowList.size() * colList.size() * 32);
		//1，生成table定义信息
		getTableStyleHtmlString(sbf, repId, null);

		//2，生成行列定义
		for (int i = 0; i < rowList.size(); i++) {
			ReportRowCol repRow = rowList.get(i);
			repRow.getHtmlString(sbf, repId);
		}
		
		//3，生成结束表格标签
		sbf.append("</table>");
		return sbf.toString();
	}
	
	/*
	 * 创建报表模板的Sheet
	 * @param workBook HSSFWorkbook HSSFWorkbook
	 * @return HSSFSheet
	 */
	public HSSFSheet createHSSFSheet(HSSFWorkbook workBook)
	{
		HSSFSheet retSheet;
		try {
			// When createSheet rejects the template name, the error is logged and a sheet with a
			// default name is created instead.
			retSheet = workBook.createSheet(getName());
		} catch(Exception e) {
			if(logger != null) logger.error("create sheet by ReportTemp name error(directly create sheet again)", e);
			retSheet = workBook.createSheet();
		}
		return retSheet;
	}
	
	/**
	 * 创建报表模板的字体样式
	 * @param repXlsContext 报表导出Excel的上下文
	 */
	public void createHSSFTableStyle(ReportExportXlsContext repXlsContext)
	{
		//1，生成Sheet定义
		HSSFSheet sheet = repXlsContext.getSheet();

		//2，生成字体定义
		for (int i = 0; i < fontList.size(); i++) {
			ReportFont repFont = fontList.get(i);
			repFont.createHSSFFont(repXlsContext);
		}
		
		//3，生成样式定义
		for (int i = 0; i < styleList.size(); i++) {
			ReportStyle repStyle = styleList.get(i);
			repStyle.createHSSFStyle(repXlsContext);
		}
		
		//4，生成列信息
		for (int i = 0; i < colList.size(); i++) {
			ReportRowCol repCol = colList.get(i);
			// Column i of the sheet matches colList position i. POI widths use 1/256-character
			// units, and hidden columns still get their width here, unlike the HTML colgroup.
			sheet.setColumnWidth(i, repCol.getWidthHeight());
			if (repCol.isHide()) {
				sheet.setColumnHidden(i, true);
			}
		}
	}
	
	/**
	 * 从SummaryInformation对象中解析参数、数据集、临时报表属性
	 * @param summaryInfo 
	 */
	public void fetchTempOtherInfo(SummaryInformation summaryInfo)
	{
		// Both lists are replaced with empty ones first, so a null summary leaves no parameters or
		// data sets while fillRep and reportAction keep their values. The comments are expected to
		// hold the XML written by createTempOtherInfo: a root with paramList, dataSetList and
		// tempOtherInfo children.
		paramList = new ArrayList<ReportParameter>();
		dataSetList = new ArrayList<ReportDataSet>();
		if (summaryInfo == null) {
			return;
		}
		String paramDataSetXml = summaryInfo.getComments();
		try {
			InputStream is = new ByteArrayInputStream(paramDataSetXml.getBytes("UTF-8"));
			Document doc = XmlUtil.getDocument(is);
			Element docEle = doc.getDocumentElement();
			Element paramListNode = XmlUtil.getChildElement(docEle, "paramList");
	    	NodeList paramNodeList = paramListNode.getChildNodes();
	    	for(int i = 0;i < paramNodeList.getLength();i++){
	            Node paramNode = paramNodeList.item(i);
	            // Only element children are parsed; whitespace and other text nodes between them
	            // are skipped.
	            if(paramNode.getNodeType() == Node.ELEMENT_NODE){
	            	ReportParameter repParam = new ReportParameter();
	            	repParam.fetchInfoByNode(paramNode);
	            	paramList.add(repParam);
	            };
	    	};

	    	Element dataSetListNode = XmlUtil.getChildElement(docEle, "dataSetList");
	    	NodeList dataSetNodeList = dataSetListNode.getChildNodes();
	    	for(int i = 0;i < dataSetNodeList.getLength();i++){
	            Node dataSetNode = dataSetNodeList.item(i);
	            if(dataSetNode.getNodeType() == Node.ELEMENT_NODE){
	            	ReportDataSet repDataSet = new ReportDataSet();
	            	repDataSet.fetchInfoByNode(dataSetNode);
	            	dataSetList.add(repDataSet);
	            };
	    	};
	    	
	    	Element tmpOtherEle = XmlUtil.getChildElement(docEle, "tempOtherInfo");
	    	// A non-numeric fillRep throws here and ends up in the catch below, with reportAction
	    	// left unchanged.
	    	fillRep = Integer.parseInt(XmlUtil.getChildElementText(tmpOtherEle, "fillRep"));
	    	reportAction = XmlUtil.getChildElementText(tmpOtherEle, "reportAction");
		} catch(Exception e) {
			// Any exception while reading is logged and swallowed, so the lists keep whatever
			// entries were added before it.
			if(logger != null) logger.error("parse additonal information error", e);
		}
	}
	
	protected String createTempOtherInfo()
	{
		// Builds the XML that fetchTempOtherInfo reads back. fillRep is written as a number and
		// reportAction is encoded through XmlUtil. Both paramList and dataSetList must be
		// non-null.
		StringBuffer sbf = new StringBuffer(256);
		sbf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<addInfo>");
		//1，输出参数定义
		sbf.append("<paramList>");
		for (int i = 0; i < paramList.size(); i++) {
			ReportParameter repParam = paramList.get(i);
			repParam.toXmlString(sbf);
		}
		sbf.append("</paramList>");
		
		//2，输出数据集定义
		sbf.append("<dataSetList>");
		for (int i = 0; i < dataSetList.size(); i++) {
			ReportDataSet repDataSet = dataSetList.get(i);
			repDataSet.toXmlString(sbf);
		}
		sbf.append("</dataSetList>");
		
		//3，输出临时报表属性
		sbf.append("<tempOtherInfo>");
		sbf.append("<fillRep>").append(fillRep).append("</fillRep>");
		sbf.append("<reportAction>").append(XmlUtil.encodeString(reportAction)).append("</reportAction>");
		sbf.append("</tempOtherInfo>");
		
		sbf.append("</addInfo>");
		return sbf.toString();
	}

	/**
	 * 导出EXCEL信息
	 * @param xlsStream 导出的输出流，仅支持Excel 97-2003
	 * @param otherInfo2Sheet 
	 * @throws IOException
	 */
	public void exportExcel(OutputStream xlsStream, boolean otherInfo2Sheet) throws IOException
	{
		//1，生成报表信息
		ReportExportXlsContext repXlsContext = new ReportExportXlsContext();
		// The workbook and the template's single sheet are placed in one context, which the style,
		// row and extra-sheet writers all share.
		HSSFWorkbook workBook = new HSSFWorkbook();
		repXlsContext.setWorkBook(workBook);
		HSSFSheet sheet = createHSSFSheet(workBook);
		repXlsContext.setSheet(sheet);
		
		//2，创建样式定义
		createHSSFTableStyle(repXlsContext);
		
		//3，输出每行的信息
		for (int i = 0; i < rowList.size(); i++) {
			ReportRowCol repRow = rowList.get(i);
			// Each row gets the flag too, so row output can vary with where the extra information
			// goes.
			repRow.createHSSFRow(repXlsContext, otherInfo2Sheet);
		}
		
		//4，输出其他辅助信息
		if (otherInfo2Sheet == true){
			//临时报表属性
			createTmpOtherInfoSheet(repXlsContext);
			//数据集定义
			HSSFSheet datasetSheet = ReportDataSet.createDataSetSheet(repXlsContext);
			for (int i = 0; i < dataSetList.size(); i++) {
				ReportDataSet dataset = dataSetList.get(i);
				HSSFRow row = datasetSheet.createRow(i + 1); //第一行为标题
				dataset.writeDataToHSSFRow(row);
			}
			//参数定义
			HSSFSheet paramSheet = ReportParameter.createParameterSheet(repXlsContext);
			for (int i = 0; i < paramList.size(); i++) {
				ReportParameter param = paramList.get(i);
				HSSFRow row = paramSheet.createRow(i + 1); //第一行为标题
				param.writeDataToHSSFRow(row);
			}
			//单元格其他信息
			HSSFSheet cellSheet = ReportCell.createParameterSheet(repXlsContext);
			// Only cells with additional info or transHtmlSpecChar get a row, so rows are packed from 1 with no gaps.
			// Row 0 is the header.
			int rowIndex = 1;
			for (int i = 0; i < cellList.size(); i++) {
				ReportCell repCell = cellList.get(i);
				String tmp = repCell.getAdditionalInfo();
				if ((tmp != null && !"".equals(tmp)) || repCell.isTransHtmlSpecChar()) {
					HSSFRow row = cellSheet.createRow(rowIndex++);
					repCell.writeDataToHSSFRow(row);
				}
			}
		} else {
			// In the other mode, the property set is created before getSummaryInformation is
			// called so the comments field exists. The comments then hold the XML that
			// fetchTempOtherInfo parses.
			workBook.createInformationProperties();
			workBook.getSummaryInformation().setComments(createTempOtherInfo());
		}
		// The whole workbook is written to the caller's stream, which is not closed here.
		workBook.write(xlsStream);
	}

	/**
	 * 获取参数列表
	 * @return
	 */
	public List<ReportParameter> getParamList() {
		return paramList;
	}

	/**
	 * 设置参数列表
	 * @param paramList
	 */
	public void setParamList(List<ReportParameter> paramList) {
		this.paramList = paramList;
	}

	/**
	 * 获取数据集信息
	 * @return
	 */
	public List<ReportDataSet> getDataSetList() {
		return dataSetList;
	}

	/**
	 * 设置数据集信息
	 * @param dataSetList
	 */
	public void setDataSetList(List<ReportDataSet> dataSetList) {
		this.dataSetList = dataSetList;
	}
	
	/**
	 * 创建ReportInstContext
	 * @param parameterMap 
	 * @return
	 */
    private ReportInstContext newReportInstContext(Map<?, ?> parameterMap)
    {
    	// The context is linked to this template and to the given parameter map. Each data set
    	// code is registered as a variable holding an UninitObj marker.
    	if(logger != null) logger.debug("newReportInstContext");
		ReportInstContext instContext = new ReportInstContext();
		instContext.setRepTemp(this);
		instContext.setParameterMap(parameterMap);
		for(int i = 0;i < dataSetList.size();i++){
			ReportDataSet repDataSet = dataSetList.get(i);
			instContext.setVarValue(repDataSet.getDataSetCode(), ReportInstContext.UninitObj.getInstance(1));
		};
    	return instContext;
    }
	
	/**
	 * 根据参数值创建报表实例
	 * @param parameterMap 参数值
	 * @return
	 */
	public ReportInst newReportInst(Map<?, ?> parameterMap)
	{
    	// newReportInst and newReportInst2 share the same context setup and differ only in which
    	// ReportInst class wraps it.
    	ReportInstContext repInstCntx = newReportInstContext(parameterMap);		
		return new ReportInst(repInstCntx);
	}
	
	public com.syvalor.report.inst2.ReportInst newReportInst2(Map<?, ?> parameterMap)
	{
    	ReportInstContext repInstCntx = newReportInstContext(parameterMap);		
		return new com.syvalor.report.inst2.ReportInst(repInstCntx);
	}

	/**
	 * 获取第几行
	 * @param rowIndex
	 * @return
	 */
	public ReportRowCol getReportRow(int rowIndex) {
		return rowList.get(rowIndex);
	}
	
	/**
	 * 获取单元格
	 * @param rowIndex
	 * @param colIndex
	 * @return
	 */
	public ReportCell getReportCell(int rowIndex, int colIndex) {
		// Delegates to the row's own lookup by column; a row index outside rowList throws
		// IndexOutOfBoundsException.
		ReportRowCol repRow = getReportRow(rowIndex);
		return repRow.getReportCell(colIndex);
	}

	/**
	 * 清除没有使用到的Font与Style
	 */
	public void cleanNotUsedStyleFont()
	{
		// Keeps only the styles some cell refers to, deduplicated with indexOf, which uses equals,
		// and ordered by first use. Cells using S2, S1, S2 give [S2, S1]. Null styles are skipped.
		ArrayList<ReportStyle> newStyleList = new ArrayList<ReportStyle>();
		for(int i = 0;i < cellList.size();i++){
			ReportCell repCell = cellList.get(i);
			if (repCell.getRepStyle() != null && newStyleList.indexOf(repCell.getRepStyle()) == -1) {
				newStyleList.add(repCell.getRepStyle());
			}
		}
		styleList = newStyleList;
		ArrayList<ReportFont> newFontList = new ArrayList<ReportFont>();
		// Fonts are then narrowed to those used by the kept styles, again in first-use order.
		for(int i = 0;i < styleList.size();i++){
			ReportStyle repStyle = styleList.get(i);
			if (newFontList.indexOf(repStyle.getRepFont()) == -1) {
				newFontList.add(repStyle.getRepFont());
			}
		}
		fontList = newFontList;
	}
	
	public String getReportAction() 
	{
		return reportAction;
	}
	
	public void setReportAction(String reportAction) 
	{
		this.reportAction = reportAction;
	}
	
	private void createTmpOtherInfoSheet(ReportExportXlsContext repXlsContext)
	{
		// Writes a two-column sheet with headers in row 0 and values in row 1, the layout
		// getTempOtherInfo reads back.
		HSSFSheet sheet = repXlsContext.getWorkBook().createSheet("TEMPPROP");
		
		HSSFRow row = sheet.createRow(0);
		String[] colNameArr = new String[] {"FILLREP", "REPORTACTION"};
		for (int i = 0; i < colNameArr.length; i++) {
			row.createCell(i).setCellValue(colNameArr[i]);
		}
		
		row = sheet.createRow(1);
		// fillRep is stored as the text 是 when it is 1 and 否 otherwise.
		row.createCell(0).setCellValue((fillRep == 1) ? "是" : "否");
		row.createCell(1).setCellValue(reportAction);
	}
	
	/**
	 * 读取"TEMPPROP" Sheet
	 * @param wb
	 */
	public void getTempOtherInfo(HSSFWorkbook wb)
	{
		String[] colNameArr = new String[] {"FILLREP", "REPORTACTION"};
		// The lookup passes the sheet name and the expected header names. When no sheet is
		// returned, or row 1 is missing, both fields keep their values.
		HSSFSheet sheet = ReportUtil.findSheet(wb, "TEMPPROP", colNameArr);
		if (sheet != null) {
			HSSFRow row = sheet.getRow(1);
			if (row != null) {
				HSSFCell cell = row.getCell(0);
				String tmp = (cell != null) ? cell.getStringCellValue() : "";
				// Only the exact text 是 sets fillRep to 1; any other text or a missing cell gives
				// 0.
				if ("是".equals(tmp)) {
					fillRep = 1;
				} else {
					fillRep = 0;
				}
				cell = row.getCell(1);
				// A missing cell gives an empty reportAction rather than null.
				reportAction = (cell != null) ? cell.getStringCellValue() : "";
			} 
		}
	}

	/**
	 * 获取展开行区域
	 * @return the rowExpandAraList
	 */
	public List<ReportExpandArea> getRowExpandAraList() {
		return rowExpandAraList;
	}

	/**
	 * 设置展开行区域
	 * @param rowExpandAraList the rowExpandAraList to set
	 */
	public void setRowExpandAraList(List<ReportExpandArea> rowExpandAraList) {
		this.rowExpandAraList = rowExpandAraList;
	}

	/**
	 * 获取展开列区域
	 * @return the colExpandAraList
	 */
	public List<ReportExpandArea> getColExpandAraList() {
		return colExpandAraList;
	}

	/**
	 * 设置展开列区域
	 * @param colExpandAraList the colExpandAraList to set
	 */
	public void setColExpandAraList(List<ReportExpandArea> colExpandAraList) {
		this.colExpandAraList = colExpandAraList;
	}

	/**
	 * 预编译参数表达式
	 */
	void complierParamExp() {
		// Compiles each parameter's script in list order; paramList must already be set.
		for (int i = 0; i < paramList.size(); i++) {
			ReportParameter repParam = paramList.get(i);
			repParam.compilerScript();
		}
	}

	/**
	 * 预编译单元格表达式
	 */
	void complierCellExp()
	{
		// Compiles each cell's script in cellList order.
		for (int i = 0; i < cellList.size(); i++) {
			ReportCell repCell = cellList.get(i);
			repCell.compilerScript();
		}
	}
}
