/*
 * Reuses the POI exporter unchanged, except that each export builds a streaming SXSSF workbook,
 * giving .xlsx output.
 */
package com.syvalor.dboperate.dbtable;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * <PRE>
 * 功能(Function):SXSSFWorkbook导出实现
 * 使用方法(Usage):new方式初始化
 * </PRE>
 */
public class DBTableToExcelSxssf extends DBTableToExcelPoi {
	@Override
	protected Workbook newWorkbook() { // SXSSFWorkbook
		return new SXSSFWorkbook();
	}
}
