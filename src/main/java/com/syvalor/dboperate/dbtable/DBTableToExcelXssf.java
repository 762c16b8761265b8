/*
 * Reuses the POI exporter, swapping in an in-memory XSSF workbook so exports produce .xlsx files.
 */
package com.syvalor.dboperate.dbtable;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <PRE>
 * 功能(Function):XSSFWorkbook模式导出类
 * </PRE>
 */
public class DBTableToExcelXssf extends DBTableToExcelPoi {
	@Override
	protected Workbook newWorkbook() {
		return new XSSFWorkbook();
	}
}
