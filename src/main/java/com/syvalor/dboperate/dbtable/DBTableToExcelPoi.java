/*
 * Exports tabular query data from a DBTabXlsModel to an Excel workbook through Apache POI, using
 * HSSF (.xls) unless a subclass overrides newWorkbook. Each toExcel call creates the workbook and
 * style array. Then, for each model, it computes column widths, writes the title and caption rows
 * with toExcelHead, and streams rows with toExcelContent. toExcelContent starts a new numbered
 * sheet whenever the row index reaches the model's per-sheet limit. The workbook, current sheet,
 * styles and data format are instance state shared by these calls, so one instance serves one
 * export at a time. A null stream keeps the workbook here for toExcelAppendModel and a final
 * toExcel(OutputStream).
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.util.DBOperUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * <PRE>
 * 功能(Function):导出XLS的POI实现
 * </PRE>
 */
public class DBTableToExcelPoi extends DBTableToExcel {

	/**
	 * 导出时输出列的默认宽度
	 */
	protected static int defaultColWidth = 15;

	/**
	 * Index 0 is the bold centred header style and 1 the plain bordered content style. Indexes 2
	 * to 5 hold the DATE, TIME, TIMESTAMP and whole-number styles, which toExcelContent creates on
	 * first need and keeps for later models in the same workbook.
	 */
	private CellStyle[] cellStyleArr; // 样式数组
	/**
	 * Sheet being filled; toExcelHead replaces it, and toExcelContent appends below its last row.
	 */
	private Sheet sheet; // 当前sheet
	private Workbook workBook;// 工作簿
	/**
	 * Created on first use in toExcelContent; newCellStyleArr clears it because a DataFormat
	 * belongs to one workbook.
	 */
	private DataFormat format;

	/**
	 * Bold 12-point font with a thin border on every side, centred; used for both the title cell
	 * and the caption row.
	 */
	private CellStyle newHeaderStyle() {
		Font headFont = workBook.createFont(); // 标题定义
		headFont.setFontName("宋体");
		headFont.setFontHeightInPoints((short) 12);
		headFont.setBold(true);
		CellStyle headerStyle = workBook.createCellStyle();
		headerStyle.setFont(headFont);
		headerStyle.setBorderBottom(BorderStyle.THIN);
		headerStyle.setBorderTop(BorderStyle.THIN);
		headerStyle.setBorderLeft(BorderStyle.THIN);
		headerStyle.setBorderRight(BorderStyle.THIN);
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		return headerStyle;
	}

	/**
	 * Same font family at 10 points with thin borders and no alignment set; also the base of each
	 * typed style, which then adds a data format.
	 */
	private CellStyle newContentStyle() {
		Font cellFont = workBook.createFont(); // 内容定义
		cellFont.setFontName("宋体");
		cellFont.setFontHeightInPoints((short) 10);
		CellStyle contentStyle = workBook.createCellStyle();
		contentStyle.setFont(cellFont);
		contentStyle.setBorderBottom(BorderStyle.THIN);
		contentStyle.setBorderTop(BorderStyle.THIN);
		contentStyle.setBorderLeft(BorderStyle.THIN);
		contentStyle.setBorderRight(BorderStyle.THIN);
		return contentStyle;
	}

	/**
	 * 导出时判断生成xls日期格式化
	 */
	private String newDateXlsFormat(int dataType) {
		// Maps a JDBC date or time type to an Excel format pattern, where mm between yyyy and dd
		// means month; any other type gets an empty pattern.
		if (dataType == Types.TIME)
			return "HH:mm:ss";
		if (dataType == Types.TIMESTAMP)
			return "yyyy-mm-dd HH:mm:ss";
		if (dataType == Types.DATE)
			return "yyyy-mm-dd";
		return "";
	}

	/**
	 * 计算excel的列宽
	 * 
	 * @param model
	 */
	private void calcColumnWidth(DBTabXlsModel model) {
		// Widths given by the caller are kept as they are. Otherwise each column gets its
		// character count, raised to at least defaultColWidth, so counts {8, 20} become {15, 20};
		// the character counts are indexed in parallel with getColumnFieldArr.
		if (model.getColumnWidthArr() == null) { // 没有在外部指定
			if (model.columnCharCntArr != null) { // 内部插件确定字符长度
				int[] charCnts = model.columnCharCntArr;
				int[] result = new int[model.getColumnFieldArr().length];
				for (int i = 0; i < result.length; i++) {
					if (charCnts[i] < defaultColWidth)
						result[i] = defaultColWidth;
					else
						// 不调整,以POI为首选
						result[i] = charCnts[i];
				}
				model.setColumnWidthArr(result);
			} else { // 以缺省值输出
				// Without character counts, every column is defaultColWidth (15) characters wide.
				int[] result = new int[model.getColumnFieldArr().length];
				for (int i = 0; i < result.length; i++)
					result[i] = defaultColWidth;
				model.setColumnWidthArr(result);
			}
		} // if
	}

	/**
	 * 创建sheet并生成标题和栏目标题行
	 * 
	 * @param model
	 * @param sheetNo 大于0时追加到sheet名称之后
	 */
	private void toExcelHead(DBTabXlsModel model, int sheetNo) {
		// A blank name lets POI choose its default sheet name and ignores sheetNo. Otherwise
		// overflow sheets get the number appended, so "Orders" with sheetNo 2 becomes "Orders2".
		String sheetName = model.getSheetName();
		if (sheetName == null || sheetName.length() <= 0) {
			sheet = workBook.createSheet(); // 标准命名
		} else {
			sheet = workBook.createSheet(sheetName + (sheetNo > 0 ? String.valueOf(sheetNo) : ""));
		}
		Row row = null;
		Cell cell = null;
		int rowNo = 0;
		String titleName = model.getTitle();
		if (titleName != null && !"".equals(titleName)) {
			row = sheet.createRow(rowNo);
			// The title spans every output column; a one-column region is not merged because it
			// would cover a single cell.
			CellRangeAddress region = new CellRangeAddress(rowNo, rowNo, 0,
					model.getColumnFieldArr().length - 1);
			if (region.getNumberOfCells() > 1)
				sheet.addMergedRegion(region);
			cell = row.createCell(0);
			cell.setCellStyle(cellStyleArr[0]);
			cell.setCellValue(titleName);
			rowNo++;
		}

		// 标题行
		row = sheet.createRow(rowNo++);
		String[] columnCaptionArr = model.getColumnCaptionArr();
		int[] columnWidthArr = model.getColumnWidthArr();
		for (int i = 0; i < columnCaptionArr.length; i++) {
			// POI widths are in 1/256 of a character, so a width of 15 becomes 3840. The width
			// array must already be filled by calcColumnWidth, since it is indexed here without a
			// null check.
			sheet.setColumnWidth(i, columnWidthArr[i] * 256);
			cell = row.createCell(i);
			cell.setCellStyle(cellStyleArr[0]);
			cell.setCellValue(columnCaptionArr[i]);
		}
	}

	/**
	 * 效验字符串长度
	 * 
	 * @param str
	 * @return 长度不小于32760时截取前32760个字符
	 */
	private String chkStrLen(String str) {
		// Keeps text below Excel's 32767-character cell limit; a 40000-character value is cut to
		// its first 32760 characters.
		if (str.length() < 32760)
			return str;
		return str.substring(0, 32760);
	}

	private void newCellStyleArr() {
		// Sized 6 so that index 5, the whole-number style, exists; like indexes 2 to 4, it starts
		// null.
		cellStyleArr = new CellStyle[6];
		format = null; // 新工作簿需重新创建格式
		cellStyleArr[0] = newHeaderStyle(); // 栏目标题
		cellStyleArr[1] = newContentStyle(); // 数据单元
		cellStyleArr[3] = cellStyleArr[2] = cellStyleArr[4] = null; // 各种类型对应的单元格样式
	}


	/**
	 * Subclass hook that picks the POI workbook type; each toExcel calls it once at the start.
	 */
	protected Workbook newWorkbook() {
		return new HSSFWorkbook();
	}

	/**
	 * Suffix for the next overflow sheet of the current model; each export resets it to 2 after
	 * writing the model's first sheet.
	 */
	int sheetNo = 2; // 新的标签页从2开始

	public void toExcelContent(DBTabXlsModel model) {
		// Output column i reads model field columnFieldArr[i], so captions, widths and cells line
		// up by output position.
		int[] columnFieldArr = model.getColumnIndexArr();
		if (format == null)
			format = workBook.createDataFormat();// 格式化

		Row row = null;
		Cell cell = null;
		// The counter is the sheet's row index, so the title and caption rows count towards the
		// per-sheet limit.
		int rowNo = sheet.getLastRowNum() + 1;
		// 样式
		CellStyle cellStyle1 = cellStyleArr[1]; // 内容
		CellStyle cellStyle2 = cellStyleArr[2]; // DATE
		CellStyle cellStyle3 = cellStyleArr[3]; // TIME
		CellStyle cellStyle4 = cellStyleArr[4]; // TIMESTAMP
		CellStyle cellStyle5 = cellStyleArr[5]; // 整数
		while (model.nextRow()) {
			// A new sheet starts when the next row index is a multiple of getMaxRecPerSheet, so a
			// sheet holds at most that many rows including its head. With a limit of 1000 and a
			// title, data fill rows 2 to 999, and the next record opens sheet "name2" from its row
			// 2.
			if (rowNo % model.getMaxRecPerSheet() == 0) {
				toExcelHead(model, sheetNo++); // 标准生成表头,标准命名
				rowNo = sheet.getLastRowNum() + 1;
			}

			row = sheet.createRow(rowNo++);
			for (int i = 0; i < columnFieldArr.length; i++) {
				int fieldIndex = columnFieldArr[i];
				cell = row.createCell(i);
				// The content style goes on first, so null and text cells still get borders; the
				// typed branches replace it.
				cell.setCellStyle(cellStyle1);
				String value = model.getCurrRowColValue(fieldIndex);
				ReplaceData rd = model.getFieldRepData(fieldIndex);
				// Without a replacement rule, the cell is typed by the field's SQL type; a null
				// value leaves the cell empty but bordered.
				if (rd == null) {
					if (value != null) {
						int type = model.getFieldType(fieldIndex);
						if (DBOperUtil.isNumberSqlType(type)) { // 数字类型
							double dValue = model.getFieldDouble(fieldIndex); // 判断是否为特殊数字
							// When numbers are forced to text, or the value exceeds maxNumInXls,
							// the original string is written instead of a double.
							if (model.isNumAsStr() || dValue > model.maxNumInXls) { // 直接作为字符串导出
								cell.setCellValue(value); // 标准处理
							} else {
								cell.setCellValue(dValue); // 标准处理
								// Whole-number SQL types get a "0" format, so they show without
								// decimals.
								if (DBOperUtil.isWholeNumberSqlType(type)) { // 整数
									if (cellStyle5 == null) {
										cellStyle5 = newContentStyle();
										cellStyle5.setDataFormat(format.getFormat("0"));
										cellStyleArr[5] = cellStyle5;
									}
									cell.setCellStyle(cellStyle5);
								}
							}
						} else if (type == Types.DATE) {
							if (cellStyle2 == null) {
								cellStyle2 = newContentStyle();
								cellStyle2.setDataFormat(format.getFormat(newDateXlsFormat(Types.DATE)));
								cellStyleArr[2] = cellStyle2;
							}
							// For date-typed fields, getFieldObject must return a java.util.Date
							// or a subclass such as java.sql.Date; any other object fails the
							// cast.
							cell.setCellValue((Date) model.getFieldObject(fieldIndex));
							cell.setCellStyle(cellStyle2);
						} else if (type == Types.TIMESTAMP) {
							if (cellStyle4 == null) {
								cellStyle4 = newContentStyle();
								cellStyle4.setDataFormat(format.getFormat(newDateXlsFormat(Types.TIMESTAMP)));
								cellStyleArr[4] = cellStyle4;
							}
							cell.setCellValue((Date) model.getFieldObject(fieldIndex));
							cell.setCellStyle(cellStyle4);
						} else if (type == Types.TIME) {
							if (cellStyle3 == null) {
								cellStyle3 = newContentStyle();
								cellStyle3.setDataFormat(format.getFormat(newDateXlsFormat(Types.TIME)));
								cellStyleArr[3] = cellStyle3;
							}
							cell.setCellValue((Date) model.getFieldObject(fieldIndex));
							cell.setCellStyle(cellStyle3);
						} else {
							// 默认字符串类型处理
							cell.setCellValue(chkStrLen(value)); // 标准处理,标准命名
						} // if
					} // if
				} else { // 按指定替换条件处理,统一用文本格式
					// Values with a replacement rule are always written as text, whatever the
					// field's SQL type.
					cell.setCellValue(value); // 标准处理,标准命名
				} // if
			} // for i
		} // while
	}

	@Override
	public void toExcel(DBTabXlsModel model, OutputStream os) {
		model.prepareExport(); // 准备数据
		// Widths must be set on the model before toExcelHead, which indexes getColumnWidthArr
		// directly.
		calcColumnWidth(model); // 计算列长度

		workBook = newWorkbook();
		newCellStyleArr();
		toExcelHead(model, 0);
		// Reset after the first sheet, so this model's overflow sheets are numbered 2, 3 and so
		// on.
		sheetNo = 2; // 新的标签页从2开始
		toExcelContent(model);
		// 输出流
		if (os != null) {
			try {
				workBook.write(os);
				os.flush();
			} catch (IOException e) {
				// IOException is rethrown unchecked; the stream is flushed but not closed, so the
				// caller keeps ownership of it.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void toExcel(DBTabXlsModel[] modelArr, OutputStream os) {
		// All models share one workbook and one style set, and each model gets its own first sheet
		// plus any overflow sheets.
		workBook = newWorkbook();
		newCellStyleArr();
		for (int i = 0; i < modelArr.length; i++) {
			DBTabXlsModel model = modelArr[i];
			model.prepareExport(); // 准备数据
			calcColumnWidth(model); // 计算列长度
			toExcelHead(model, 0);
			sheetNo = 2; // 新的标签页从2开始
			toExcelContent(model);
		}
		if (os != null) {
			try {
				workBook.write(os);
				os.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Adds another model's sheets to the workbook of an earlier export, so the workbook and styles
	 * must already exist, for example from toExcel with a null stream.
	 */
	public void toExcelAppendModel(DBTabXlsModel newModel) {
		newModel.prepareExport();
		calcColumnWidth(newModel);
		toExcelHead(newModel, 0);
		sheetNo = 2; // 新的标签页从2开始
		toExcelContent(newModel);
	}

	public void toExcel(OutputStream os) {
		// Writes the workbook built by earlier calls; both a prior export and a non-null stream
		// are required.
		if (workBook == null)
			throw new RuntimeException("还没有导出数据!");
		if (os == null)
			throw new RuntimeException("输出流不能为空!");
		try {
			workBook.write(os);
			os.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
