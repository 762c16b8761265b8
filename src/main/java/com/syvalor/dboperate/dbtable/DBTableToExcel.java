package com.syvalor.dboperate.dbtable;

import java.io.OutputStream;

/**
 * <PRE>
 * 功能(Function):DBTableObject导出Excel的基类,由DBTableToExcelPoi(xls/xlsx)与DBTableToExcelXml(xml)实现
 * </PRE>
 */
public abstract class DBTableToExcel {

	/**
	 * 按表数据自动计算模型(列、标题、宽度)后导出
	 */
	public void toExcel(DBTableObject tabObj, OutputStream os) {
		DBTabXlsModel model = new DBTabXlsModel(tabObj);
		model.autoCalcModelFromData();
		toExcel(model, os);
	}

	public abstract void toExcel(DBTabXlsModel model, OutputStream os);

	public abstract void toExcel(DBTabXlsModel[] modelArr, OutputStream os);
}
