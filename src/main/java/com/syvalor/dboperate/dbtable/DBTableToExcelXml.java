/*
 * Writes query data from DBTabXlsModel as Excel 2003 XML Spreadsheet text straight to a UTF-8
 * BufferedWriter, row by row, instead of building a workbook in memory. An export writes the fixed
 * header and style block, then for each model a Worksheet opened by exportSheetHead, the rows from
 * toExcelContent and a closing toExcelContentEnd, and finally toExcelEnd. The writer, row counter
 * and sheet number are instance fields shared by these methods. toExcelContent closes the current
 * sheet and opens the next whenever the row counter reaches the model's limit. Each row starts at
 * ss:Index="2", leaving column 1 empty.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.dboperate.dbtable.replacedata.ReplaceData;
import com.syvalor.util.DBOperUtil;
import com.syvalor.util.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * <PRE>
 * 功能(Function):XML格式的Excel产生器
 * </PRE>
 */
public class DBTableToExcelXml extends DBTableToExcel {
	/** 默认的字段样式ID */

	public static String STYLE_DFT = "s10";
	/** 默认的数字样式ID */
	public static String STYLE_INT = "s20"; // 整字段样式

	/**
	 * 导出时输出列的默认宽度
	 */
	protected static int defaultColWidth = 80;

	/**
	 * Shared output target, created from the stream in toExcel or supplied through setWriter for
	 * output built across several calls.
	 */
	BufferedWriter writer;

	/**
	 * 生成某个sheet的头部
	 */
	private void exportSheetHead(DBTabXlsModel model, final int sheetNum) throws IOException {
		// Widths are read from the model, so calcColumnWidth must run first; the title merge below
		// also uses the length of this array.
		int[] col_widths = model.getColumnWidthArr();
		String sheetName = model.getSheetName();
		// A blank name becomes "Sheet", and the number is always appended, so sheet 1 is "Sheet1".
		if (sheetName == null || sheetName.length() < 1)
			sheetName = "Sheet";
		sheetName = sheetName + sheetNum;

		writer.write("<Worksheet ss:Name=\"");
		writer.write(sheetName);
		writer.write("\">");
		String ch = "<Table>";
		writer.write(ch);

		// 生成格式信息
		if (col_widths != null) {
			// The first Column element starts at index 2, leaving column 1 as an empty spacer; the
			// other Column elements follow in order, one per width.
			writer.write(new StringBuilder("<Column ss:Index=\"2\" ss:Width=\"").append(col_widths[0]).append("\"/>")
					.toString()); // 空列
			for (int i = 1; i < col_widths.length; i++)
				writer.write(new StringBuilder("<Column ss:Width=\"").append(col_widths[i]).append("\"/>").toString());
		}

		// 生成表头
		String titleName = model.getTitle();
		if (titleName != null && !"".equals(titleName)) {
			// 生成标题
			writer.write("<Row>");
			// MergeAcross counts extra cells, so with 5 columns the title cell at column 2 spans 4
			// more and covers columns 2 to 6.
			writer.write("<Cell ss:Index=\"2\" ss:MergeAcross=\"");
			writer.write(String.valueOf(col_widths.length - 1));
			writer.write("\" ss:StyleID=\"title\">");
			writer.write("<Data ss:Type=\"String\">");
			writer.write(XmlUtil.encodeString(titleName));
			writer.write("</Data></Cell>");
			writer.write("</Row>");
		}

		// 生成栏目标题
		writer.write("<Row>");
		String[] columnCaption = model.getColumnCaptionArr();
		for (int i = 0; i < columnCaption.length; i++) {
			if (i == 0)
				writer.write("<Cell ss:Index=\"2\"");// 空列
			else
				writer.write("<Cell");
			writer.write(" ss:StyleID=\"columnHead\">");
			writer.write("<Data ss:Type=\"String\">");
			writer.write(XmlUtil.encodeString(columnCaption[i]));
			writer.write("</Data></Cell>");
		}
		writer.write("</Row>");
	}

	/**
	 * Data rows written on the current sheet, plus one; head rows are not counted.
	 */
	int rowNo = 1;
	/**
	 * Number given to the next sheet; the toExcel methods set it to 1 before the first sheet.
	 */
	int sheetNo = 2; // 新的标签页从2开始

	public void toExcelContent(DBTabXlsModel model) throws IOException, SQLException {
		int[] columnFieldArr = model.columnIndexArr;
		String value;
		// DOTALL lets the check find special characters on any line of a multi-line value; only
		// matching values go through the replaceAll calls.
		Pattern checkDataPtn = Pattern.compile(".*[&><\"].*", Pattern.DOTALL);// 检查特殊字符的正则
		while (model.nextRow()) {
			// The split check runs before the increment, and rowNo starts at 1. With a limit of
			// 1000, a sheet takes 999 data rows, and the 1000th record closes it and opens the
			// next numbered sheet.
			if (rowNo % model.getMaxRecPerSheet() == 0) {// 按最大行数分割,生成新
															// 的sheet
				toExcelContentEnd(); // 各sheet的结束符
				exportSheetHead(model, sheetNo++); // 标准生成表头,标准命名
				rowNo = 1; // 重置新的行号
			} // if
			rowNo++;
			// 输出内容
			writer.write("<Row>");
			for (int j = 0; j < columnFieldArr.length; j++) {
				int fieldIndex = columnFieldArr[j];
				if (j == 0)
					writer.write("<Cell ss:Index=\"2\"");// 空列
				else
					writer.write("<Cell");
				value = model.getCurrRowColValue(fieldIndex);
				int type = model.getFieldType(fieldIndex);
				if (value != null) {
					ReplaceData rd = model.getFieldRepData(fieldIndex);
					// A replacement rule makes the cell text, whatever its type, with the value
					// XML-encoded.
					if (rd != null) { // 有替换规则 统一按字符串处理
						writer.write("  ss:StyleID=\"");
						writer.write(STYLE_DFT);
						writer.write("\">");
						writer.write("<Data ss:Type=\"String\">");
						writer.write(XmlUtil.encodeString(value));
					} else if (DBOperUtil.isNumberSqlType(type)) { // 数字类型
						// 判断是否为特殊数字
						if (!model.isNumAsStr() && !(Double.parseDouble(value) > model.maxNumInXls)) {
							writer.write("  ss:StyleID=\"");// 样式ID
							// 分类处理,整数按标准格式导出
							writer.write(DBOperUtil.isWholeNumberSqlType(type) ? STYLE_INT : STYLE_DFT);
							writer.write("\">");
							writer.write("<Data ss:Type=\"Number\">");
							writer.write(value);
						} else {
							writer.write("  ss:StyleID=\"");
							writer.write(STYLE_DFT);
							writer.write("\">");
							writer.write("<Data ss:Type=\"String\">");
							writer.write(value);
						}
					} else if (DBOperUtil.isDateTimeSqlType(type)) { // 日期类型
						// Date and time values are written as text in the model's own string form,
						// not as Excel DateTime cells.
						writer.write("  ss:StyleID=\"");
						writer.write(STYLE_DFT);
						writer.write("\">");
						writer.write("<Data ss:Type=\"String\">");
						writer.write(value);
					} else {
						writer.write("  ss:StyleID=\"");
						writer.write(STYLE_DFT);
						writer.write("\">");
						writer.write("<Data ss:Type=\"String\">");
						String temp = value;
						if (checkDataPtn.matcher(temp).matches()) {
							// & must be replaced first, or the &gt;, &lt; and &quot; added next
							// would be escaped again.
							temp = temp.replaceAll("&", "&amp;");
							temp = temp.replaceAll(">", "&gt;");
							temp = temp.replaceAll("<", "&lt;");
							temp = temp.replaceAll("\"", "&quot;");
						}
						writer.write(temp); // 特殊字符已转义
					} // if
				} else {
					// A null value still gets a styled cell with an empty String Data element, so
					// borders and column positions stay intact.
					writer.write(" ss:StyleID=\"");// 空
					writer.write(STYLE_DFT);
					writer.write("\">");
					writer.write("<Data ss:Type=\"String\">");
				} // if
				writer.write("</Data></Cell>");
			} // for j
			writer.write("</Row>");
		} // while
	}

	/**
	 * 每个内容页收尾字符串
	 */
	public void toExcelContentEnd() throws IOException {
		// Closes the Worksheet opened by exportSheetHead; call it once per sheet, before the next
		// head or toExcelEnd.
		writer.write("</Table></Worksheet>");
	}

	/**
	 * 收尾
	 */
	public void toExcelEnd() throws IOException {
		// Closes the Workbook element and flushes, but leaves the writer and its stream open for
		// the caller.
		writer.write(XlsXmlFooter);
		writer.flush();
	}

	/**
	 * 计算excel的列宽
	 * 
	 * @param model
	 */
	protected void calcColumnWidth(DBTabXlsModel model) {
		// Widths here are in points, with 6 per character and a floor of defaultColWidth (80). For
		// example, 10 characters give 60, which is raised to 80, and 20 characters give 120.
		if (model.getColumnWidthArr() == null) { // 没有在外部指定
			if (model.columnCharCntArr != null) { // 内部插件确定字符长度
				int[] charCnts = model.columnCharCntArr;
				int[] result = new int[model.getColumnFieldArr().length];
				for (int i = 0; i < result.length; i++) {
					if (charCnts[i] * 6 < defaultColWidth)
						result[i] = defaultColWidth;
					else
						result[i] = charCnts[i] * 6;// 实际为显示的字节宽度
				}
				model.setColumnWidthArr(result);
			} else { // 以缺省值输出
				int[] result = new int[model.getColumnFieldArr().length];
				for (int i = 0; i < result.length; i++)
					result[i] = defaultColWidth;
				model.setColumnWidthArr(result);
			}
		} // if
	}

	@Override
	public void toExcel(DBTabXlsModel model, OutputStream os) {
		model.prepareExport(); // 准备数据
		calcColumnWidth(model); // 计算列长度

		// With a stream, the whole document is written and closed here. With a null stream, the
		// writer from setWriter is used, and the first sheet is left open for toExcelAppendModel.
		boolean allInOne = true;
		try {
			if (os != null)
				writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			else {
				allInOne = false;// 不是一次性全部输出
				if (writer == null)
					throw new RuntimeException("没有设置输出流");
			}
			writer.write(XlsXmlHeader);
			writer.write(XlsXmlStyle);
			// Sheets are numbered from 1 here, so the first sheet is "name1", and overflow or
			// appended sheets continue from 2.
			sheetNo = 1;
			exportSheetHead(model, sheetNo++); // 标准生成表头
			rowNo = 1; // 重置新的行号
			toExcelContent(model);
			if (allInOne) {// 根据情况生成各层的结束符,追加模式时由外面控制
				toExcelContentEnd();// 各sheet的结束符
				toExcelEnd();
			} // if

		} catch (Exception e) {
			// IO, SQL and number-parse failures all surface as an unchecked RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void toExcel(DBTabXlsModel[] modelArr, OutputStream os) {
		// Unlike the single-model export, this one requires a stream, because all sheets and the
		// footer are written in one pass.
		if (os == null)
			throw new IllegalArgumentException("outputStream is null");
		try {
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(XlsXmlHeader);
			writer.write(XlsXmlStyle);
			// Set once rather than per model, so sheet numbers keep rising across models and their
			// overflow sheets.
			sheetNo = 1;
			for (int i = 0; i < modelArr.length; i++) {
				DBTabXlsModel model = modelArr[i];
				model.prepareExport(); // 准备数据
				calcColumnWidth(model); // 计算列长度
				exportSheetHead(model, sheetNo++); // 输出sheet标签
				rowNo = 1; // 重置新的行号
				toExcelContent(model);
				toExcelContentEnd();
			}
			toExcelEnd();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the next model as a new Worksheet after the last output, so the previous sheet must
	 * already be closed, including the one toExcel leaves open for a null stream. Pass contentEnd
	 * false to keep this sheet open, and call toExcelEnd after the last model.
	 */
	public void toExcelAppendModel(DBTabXlsModel newModel, boolean contentEnd) {
		newModel.prepareExport(); // 准备数据
		calcColumnWidth(newModel); // 计算列长度
		try {
			exportSheetHead(newModel, sheetNo++); // 标准生成表头
			rowNo = 1; // 重置新的行号
			toExcelContent(newModel);
			if (contentEnd) {// 根据情况生成各层的结束符,追加模式时由外面控制
				toExcelContentEnd();// 各sheet的结束符
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String XlsXmlHeader = "<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"\n xmlns:o=\"urn:schemas-microsoft-com:office:office\"\n xmlns:x=\"urn:schemas-microsoft-com:office:excel\"\n xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"\n xmlns:html=\"http://www.w3.org/TR/REC-html40\">\n";
	private static String XlsXmlFooter = "\n</Workbook>\n";
	/**
	 * Built once at class initialisation from STYLE_DFT and STYLE_INT, which are declared above
	 * and so already set. Cells refer to these ids, and sheet heads refer to title and columnHead.
	 */
	private static String XlsXmlStyle = new StringBuilder("<Styles>\n")
			.append("<Style ss:ID=\"Default\" ss:Name=\"Normal\">\n").append("<Alignment ss:Vertical=\"Center\"/>\n")
			.append("<Font ss:Size=\"10\"/>\n").append("</Style>\n")
			.append("<Style ss:ID=\"title\">\n").append("<Alignment ss:Horizontal=\"Center\"/>\n")
			.append("<Font ss:Size=\"20\" ss:Bold=\"1\"/>\n").append("</Style>\n")
			.append("<Style ss:ID=\"columnHead\">\n").append("<Alignment ss:Horizontal=\"Center\"/>\n")
			.append("<Borders>\n")
			.append("<Border ss:Position=\"Bottom\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Left\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Right\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Top\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n").append("</Borders>\n")
			.append("<Font ss:Size=\"11\" ss:Bold=\"1\"/>\n").append("</Style>\n")
			// STYLE_DFT
			.append("<Style ss:ID=\"").append(STYLE_DFT).append("\">\n").append("<Borders>\n")
			.append("<Border ss:Position=\"Bottom\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Left\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Right\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Top\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n").append("</Borders>\n")
			.append("</Style>\n")
			// STYLE_INT
			.append("<Style ss:ID=\"").append(STYLE_INT).append("\">\n").append("<Borders>\n")
			.append("<Border ss:Position=\"Bottom\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Left\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Right\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n")
			.append("<Border ss:Position=\"Top\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\"/>\n").append("</Borders>\n")
			.append("<NumberFormat ss:Format=\"0_ \"/>\n").append("</Style>\n").append("</Styles>\n").toString();

	public BufferedWriter getWriter() {
		return writer;
	}

	/**
	 * Supplies the writer used when toExcel is called with a null stream.
	 */
	public void setWriter(BufferedWriter writer) {
		this.writer = writer;
	}
}
