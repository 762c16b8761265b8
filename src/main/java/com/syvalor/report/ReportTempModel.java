/*
 * Turns the first sheet of an HSSF (.xls) workbook into a ReportTemp, and turns maps of edited
 * table data into lists of DBTableObject operations, through one shared instance. Import runs in
 * stages. Fonts and then cell styles are collected and de-duplicated. The sheet's rows are scanned
 * twice: once to find the widest row, then again to build row and cell objects, with
 * cellInMergedRegion used to skip covered cells. Columns are then built from their widths, and the
 * template's own generate and compile steps run in a fixed order. A static logger and web root are
 * shared, and setLogger pushes the same logger into the other report classes.
 */
package com.syvalor.report;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableObject_MultiKey;
import com.syvalor.report.inst.ReportCellInst;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 报表模板的模型
 * <ul>
 * <li>importRepTempFromXls 把Excel格式的报表模板转换成 {@link ReportTemp} 的Java对象
 * </ul>
 */
public class ReportTempModel {
	/**日志*/
	private static AbstractLogger logger = AbstractLogger.tryGetLog4jLogger();
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance
	 * that getInstance hands out.
	 */
	private static ReportTempModel instance = new ReportTempModel();
	
	public static ReportTempModel getInstance(){
		return instance;
	}
	
	private ReportTempModel(){
		
	}

	/**
	 * 合并区域的左上角单元格返回{最后行, 最后列},合并区域内的其它单元格返回Boolean.TRUE,不在合并区域内返回null
	 */
	private Object cellInMergedRegion(int rowIndex, int colIndex, HSSFSheet sheet){
		// Regions are checked in sheet order and the method returns on the first hit, so for each
		// region the top-left test runs before the containment test. For example, region B2:C3
		// gives {2,2} for row 1, column 1 (zero-based) and TRUE for row 2, column 2.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress cra = sheet.getMergedRegion(i);
			if (rowIndex == cra.getFirstRow() && colIndex == cra.getFirstColumn()){
				return new int[]{cra.getLastRow(), cra.getLastColumn()};
			}
			if ((rowIndex >= cra.getFirstRow()) && (colIndex >= cra.getFirstColumn()) && (rowIndex <= cra.getLastRow()) && (colIndex <= cra.getLastColumn())){
				return Boolean.TRUE;
			}
		}
		return null;
	}
	
	/**
	 * 把Excel模板转换成{@link ReportTemp}对象
	 * @param xlsTempStream Excel模板的流
	 * @return 返回{@link ReportTemp}对象
	 */
	public ReportTemp importRepTempFromXls(InputStream xlsTempStream) throws IOException{
		ReportTemp repTemp = new ReportTemp();
		// The workbook is closed in the finally block even when parsing throws.
		HSSFWorkbook wb = new HSSFWorkbook(xlsTempStream);
		try{
			if (wb.getNumberOfSheets() > 0){
				ArrayList<ReportFont> fontList = new ArrayList<ReportFont>();
				ArrayList<ReportStyle> styleList = new ArrayList<ReportStyle>();
				ArrayList<ReportRowCol> rowList = new ArrayList<ReportRowCol>();
				ArrayList<ReportRowCol> colList = new ArrayList<ReportRowCol>();
				ArrayList<ReportCell> cellList = new ArrayList<ReportCell>();
				HSSFPalette palette = wb.getCustomPalette();
				// Walks font indexes from 0 through getNumberOfFonts inclusive, skipping index 4.
				// Fonts are matched by ReportFont equality, and a repeat is not stored again;
				// instead its POI index plus a comma is appended to fontIndexs of the first equal
				// entry. For example, if fonts 0 and 5 are equal, the entry for 0 gets "5,"
				// appended.
				for (short i = 0; i <= wb.getNumberOfFonts(); i++){
					if (i != 4){
						HSSFFont font = wb.getFontAt(i);
						ReportFont repFont = ReportFont.getInstFromHSSFFont(font, palette);
						int index = fontList.indexOf(repFont);
						if (index != -1){
							ReportFont existFont = fontList.get(index);
							String fontIndexs = existFont.fontIndexs;
							existFont.fontIndexs = fontIndexs + font.getIndex() + ",";
						}else{
							fontList.add(repFont);
						}
					}
				}
				// Styles are handled only after fontList is complete, since findFontCheckSelf
				// receives it. A duplicate style likewise only appends its index and a comma to
				// styleIndexs of the first equal style.
				for (short i = 0; i < wb.getNumCellStyles(); i++){
					HSSFCellStyle style = wb.getCellStyleAt(i);
					ReportStyle repStyle = ReportStyle.getInstFromHSSFCellStyle(style, palette);
					repStyle.findFontCheckSelf(fontList, styleList, style);
					int index = styleList.indexOf(repStyle);
					if (index != -1){
						ReportStyle existStyle = styleList.get(index);
						String styleIndexs = existStyle.styleIndexs;
						existStyle.styleIndexs = styleIndexs + style.getIndex() + ",";
					}else{
						styleList.add(repStyle);
					}
				}
				
				// Only sheet 0 is scanned for rows, cells and columns.
				HSSFSheet sheet = wb.getSheetAt(0);
				int maxColIndex = 0;
				// getLastRowNum is 0 both for a one-row sheet and for an empty one, so the
				// physical row count decides. One row gives 0 again, while an empty sheet gives -1
				// and the row loops below do not run.
				int maxRowIndex = sheet.getLastRowNum();
				if (maxRowIndex == 0)
					maxRowIndex = sheet.getPhysicalNumberOfRows() - 1;
				// This first pass only finds the widest row. getLastCellNum is one past the last
				// cell, so a row with cells A to D gives 3. Missing rows are only logged, and only
				// when a logger is set.
				for (int i = sheet.getFirstRowNum(); i <= maxRowIndex; i++){
					HSSFRow row = sheet.getRow(i);
					if (row != null){
						int colMaxIndex = row.getLastCellNum() - 1;
						if (colMaxIndex > maxColIndex) maxColIndex = colMaxIndex;
					}else{
						if (logger != null)
							logger.warn("found a null Row(" + i + ");suggest check excel temp!");
					}
				}
				int cellIndex = 0;//同时构造cellList及其内元素(ReportCell)
				// In this second pass every row index in range yields a ReportRowCol, a missing
				// row getting one built from its index alone, so rowList stays aligned with sheet
				// row numbers from the first row on.
				for (int i = sheet.getFirstRowNum(); i <= maxRowIndex; i++){
					HSSFRow row = sheet.getRow(i);
					if (row != null){
						ReportRowCol repRow = ReportRowCol.getInstFromHSSFRow(repTemp, row);
						rowList.add(repRow);
						for (int j = 0; j < row.getLastCellNum(); j++){
							// RETURN_NULL_AND_BLANK gives null for absent cells. Those still get
							// an index-only ReportCell with no style lookup, unless they lie
							// inside a merged region without being its top-left.
							HSSFCell cell = row.getCell(j, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);
							ReportCell repCell = null;
							Object obj = null;
							if (cell == null){
								repCell = ReportCell.getInstFromCellIndex(repTemp, i, j);
								obj = cellInMergedRegion(i, j, sheet);
								if (obj instanceof Boolean) continue;
							}else{
								obj = cellInMergedRegion(cell.getRowIndex(), cell.getColumnIndex(), sheet);
								// A present cell outside any region keeps its own size, and a
								// top-left cell gets the region's {last row, last column} as its
								// span. Covered cells are skipped entirely, so they take neither a
								// list slot nor an id.
								if (obj == null){
									repCell = ReportCell.getInstFromHSSFCell(repTemp, cell, null);
								}else if (obj instanceof Boolean) {
									continue;
								}else if (obj instanceof int[]){
									repCell = ReportCell.getInstFromHSSFCell(repTemp, cell, (int[])obj);
								}else{
									throw new RuntimeException("unsupported class:" + obj.getClass().toString());
								}
								repCell.findStyle(cell, styleList);
							}
							// Ids run 0, 1, 2 and so on over emitted cells in row-major order, so
							// skipped merged cells leave no gaps.
							if (repCell != null)
								repCell.setId(cellIndex++);
							cellList.add(repCell);
						}
					}else{
						ReportRowCol repRow = ReportRowCol.getInstFromRowIndex(repTemp, i);
						rowList.add(repRow);
					}
				}
				// Columns 0 through maxColIndex each get their width and hidden flag from the
				// sheet, including columns that hold no cells.
				for (int i = 0; i <= maxColIndex; i++){
					int colWidth = sheet.getColumnWidth(i);
					ReportRowCol repCol = ReportRowCol.getInstFromColWidth(repTemp, i, colWidth, sheet.isColumnHidden(i));
					colList.add(repCol);
				}
				// Summary properties are read first, then the parameter and data set lists; when a
				// list is null or empty its setter is skipped.
				SummaryInformation summaryInfo = wb.getSummaryInformation();
				repTemp.fetchTempOtherInfo(summaryInfo);
				
				//解析参数表单
				ArrayList<ReportParameter> paramList = ReportParameter.getInstListFromWorkbook(wb);
				if (paramList != null && paramList.size() > 0)
					repTemp.setParamList(paramList);
				
				ArrayList<ReportDataSet> dataSetList = ReportDataSet.getInstListFromWorkbook(wb);
				if (dataSetList != null && dataSetList.size() > 0)
					repTemp.setDataSetList(dataSetList);
				repTemp.getTempOtherInfo(wb);
				// The cell, row and column lists are set before generateRowColRelatedCellInfo, and
				// the style and font lists before cleanNotUsedStyleFont. The remaining generate
				// and compile steps run in this sequence after the workbook-level cell info is
				// applied.
				repTemp.setCellList(cellList);
				repTemp.setRowList(rowList);
				repTemp.setColList(colList);
				repTemp.generateRowColRelatedCellInfo();
				repTemp.setStyleList(styleList);
				repTemp.setFontList(fontList);
				ReportCell.setCellOtherInfoFromWorkbook(wb, repTemp);
				

				repTemp.generateCellBelongArr();//生成cellAreaBelongArr
				
				repTemp.generateExpandArea();//扩充区域的生成
				
				repTemp.generateExpandAreaRel();//扩充区域关联的生成
				
				repTemp.cleanNotUsedStyleFont();//清除未被使用的样式与字体信息
				
				repTemp.complierParamExp();//编译参数中的公式
				
				repTemp.complierCellExp();//编译Cell中的公式
				
				return repTemp;
			}else{
				// A workbook with no sheets fails with a RuntimeException rather than returning an
				// empty template.
				throw new RuntimeException("Excel模板中没有Sheet");
			}
		}finally{
			wb.close();
		}
	}
	
	/**
	 * 把表的编辑数据Map对像转成 {@link DBTableObject} 列表对像
	 * 
	 * @param editJsonObj
	 * @param paramJsonObj 模板参数对像
	 */
	public ArrayList<DBTableObject> repEditData2TabObjList(Map<?,?> editJsonObj, Map<?, ?> paramJsonObj){
		// editJsonObj maps a table name to a map of row id to field values. Each table becomes one
		// DBTableObject in iteration order. Its key comes from KEY_<table> in paramJsonObj, where
		// a comma-separated list means several key fields, or is ID when that entry is absent.
		Iterator<?> itr = editJsonObj.keySet().iterator();
		ArrayList<DBTableObject> operList = new ArrayList<DBTableObject>();
		while (itr.hasNext()){
			String key = (String)itr.next();
			String tabKeyStr = null;
			if (paramJsonObj.containsKey("KEY_" + key)){
				tabKeyStr = String.valueOf(paramJsonObj.get("KEY_" + key));
			}
			
			DBTableObject tabObject = null;
			if (tabKeyStr != null){
				if (tabKeyStr.indexOf(',') == -1){
					tabObject = new DBTableObject();
					tabObject.setKeyField(tabKeyStr);
				}else{
					tabObject = new DBTableObject_MultiKey();
					((DBTableObject_MultiKey)tabObject).setKeyFields(tabKeyStr.split(","));
				}
			}else{
				tabObject = new DBTableObject();
				tabObject.setKeyField("ID");
			}
			// A SEQ_<table> entry supplies the key generator parameter and sets the generate kind
			// to 3.
			String seqKey = "SEQ_" + key;
			if (paramJsonObj.containsKey(seqKey)){
				String seqName = String.valueOf(paramJsonObj.get(seqKey));
				tabObject.setKeyGenParam(seqName);
				tabObject.setKeyGenerateKind(3);
			}
			operList.add(tabObject);
			tabObject.setTableName(key);
			Map<?,?> tabRowsObj = (Map<?,?>)editJsonObj.get(key);
			// Capacity equals the number of row ids. Each row first gets a new record from
			// insertNext; its action and values are then set on that record.
			tabObject.setCapSize(tabRowsObj.size());
			Iterator<?> rowItr = tabRowsObj.keySet().iterator();
			while (rowItr.hasNext()){
				String rowId = (String)rowItr.next();
				tabObject.insertNext();
				// Row id "0" marks an insert, a leading underscore marks a delete with the
				// underscore stripped, and any other id is an update. For KEY_ORD = "A,B" and row
				// id "_5,7", the record is a delete with A = 5 and B = 7, matched by position.
				if (!rowId.equals("0")){
					String rowValue = rowId;
					if (!rowId.startsWith("_")){
						tabObject.setWillDo(DBTableObject.TABUPDATEDO);
					}else{
						tabObject.setWillDo(DBTableObject.TABDELETEDO);
						rowValue = rowId.substring(1);
					}
					if (tabObject instanceof DBTableObject_MultiKey){
						DBTableObject_MultiKey mtab = (DBTableObject_MultiKey)tabObject;
						String[] rowIdArr = rowValue.split(",");
						String[] keyFlds = mtab.getKeyFields();
						for (int i = 0; i < keyFlds.length; i++){
							mtab.setFieldValue(keyFlds[i], rowIdArr[i]);
						}
					}else{
						tabObject.setKeyValue(rowValue);
					}
				}else{
					tabObject.setWillDo(DBTableObject.TABINSERTDO);
				}
				
				// Field values are copied for every row, deletes included, and can overwrite a key
				// value set above when a field has that key's name.
				Map<?,?> idRowJson = (Map<?,?>)tabRowsObj.get(rowId);
				Iterator<?> fldItr = idRowJson.keySet().iterator();
				while (fldItr.hasNext()){
					String fldName = (String)fldItr.next();
					tabObject.setFieldValue(fldName, idRowJson.get(fldName));
				}
			}
			// Called once, after all rows of this table are filled.
			tabObject.reset();
		}
		return operList;
	}
	
	/**
	 * 导出空白报表模板
	 * @param os
	 */
	public void exportBlankRepTemp(OutputStream os){
		// Loads repTemp.xls from this class's package on the classpath and copies it to os. The
		// input is closed here, and errors on closing are ignored.
		InputStream is = ReportTempModel.class.getResourceAsStream("repTemp.xls");
		try{
			StreamUtil.inputStreamMoveOutputStream(is, os);
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				;
			}
		}
	}

	
	
	
	/**
	 * Web环境的根路径
	 */
	private static String webContextRoot;
	
	public static String getWebContextRoot() {
		return webContextRoot;
	}

	public static void setWebContextRoot(String webContextRoot) {
		ReportTempModel.webContextRoot = webContextRoot;
	}
	
	public static AbstractLogger getLogger() {
		return logger;
	}

	/**
	 * The same logger is also pushed into ReportCell, ReportRowCol, ReportTemp and ReportCellInst,
	 * so one call sets logging for all of them. The import path above checks for null before
	 * warning.
	 */
	public static void setLogger(AbstractLogger logger) {
		ReportTempModel.logger = logger;
		ReportCell.logger = logger;
		ReportRowCol.logger = logger;
		ReportTemp.logger = logger;
		ReportCellInst.setLogger(logger);
	}
}
