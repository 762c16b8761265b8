/*
 * Carries per-export state while a report is written to an HSSF workbook: the workbook, the
 * current sheet and lookup caches. The drawing patriarch and data format are created on first
 * request from the sheet and workbook, so setWorkBook and setSheet must come before those getters.
 * One map holds the HSSF font and cell style built for each ReportFont and ReportStyle, keyed by
 * those objects' equals and hashCode.
 */
package com.syvalor.report;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;

public class ReportExportXlsContext {
	private HSSFPatriarch patriarch;
	private HSSFDataFormat hssfFormat;
	private HSSFWorkbook workBook;
	private HSSFSheet sheet;

	/**
	 * Fonts and styles share this map and each getter casts the value back, so a ReportFont key
	 * must hold an HSSFFont and a ReportStyle key a CellStyle.
	 */
	private HashMap<Serializable,Object> fontStyleMap = new HashMap<Serializable,Object>();

	public HSSFPatriarch getPatriarch() {
		// Built from whatever sheet is set at first use; a later setSheet does not reset it.
		if(patriarch == null){
			patriarch = sheet.createDrawingPatriarch();
		}
		return patriarch;
	}
	public void setPatriarch(HSSFPatriarch patriarch) {
		this.patriarch = patriarch;
	}
	public HSSFDataFormat getHssfFormat() {
		if(hssfFormat == null){
			hssfFormat = workBook.createDataFormat();
		}
		return hssfFormat;
	}
	public void setHssfFormat(HSSFDataFormat hssfFormat) {
		this.hssfFormat = hssfFormat;
	}
	public HSSFWorkbook getWorkBook() {
		return workBook;
	}
	public void setWorkBook(HSSFWorkbook workBook) {
		this.workBook = workBook;
	}

	public HSSFSheet getSheet() {
		return sheet;
	}
	public void setSheet(HSSFSheet sheet) {
		this.sheet = sheet;
	}
	public void putFont(ReportFont repFont, HSSFFont hssfFont) {
		fontStyleMap.put(repFont, hssfFont);
	}
	public HSSFFont getHSSFFont(ReportFont repFont) {
		return (HSSFFont)fontStyleMap.get(repFont);
	}
	public void putStyle(ReportStyle repStyle, CellStyle hssfStyle) {
		fontStyleMap.put(repStyle, hssfStyle);
	}
	public CellStyle getHSSFCellStyle(ReportStyle repStyle) {
		return (CellStyle)fontStyleMap.get(repStyle);
	}
}
