package com.syvalor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOper;
import com.syvalor.util.obj.ObjFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class ReportTempModelTest {

	/** sheet0: a header row, a row that expands over data set DS1 (A2 carries expand=1 in its comment), a total row */
	private static byte[] buildTemplate() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("rep");
		HSSFRow row = sheet.createRow(0);
		row.createCell(0).setCellValue("Name");
		row.createCell(1).setCellValue("Amount");
		row = sheet.createRow(1);
		HSSFCell cell = row.createCell(0);
		cell.setCellValue("=DS1.NAME");
		HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
		HSSFComment comment = patriarch.createComment(new HSSFClientAnchor(0, 0, 0, 0, (short) 2, 1, (short) 3, 3));
		comment.setString(new HSSFRichTextString("<addInfo><expand>1</expand></addInfo>"));
		cell.setCellComment(comment);
		row.createCell(1).setCellValue("=DS1.AMT");
		row = sheet.createRow(2);
		row.createCell(0).setCellValue("='Total ' + _rep.getParam('P_MIN')");
		row.createCell(1).setCellFormula("SUM(B2)");
		HSSFSheet params = wb.createSheet("PARAMETER");
		String[][] paramRows = { { "CODE", "NAME", "TYPE", "EXP" }, { "P_MIN", "min amount", "整数", "" } };
		fill(params, paramRows);
		HSSFSheet dataSets = wb.createSheet("DATASET");
		String[][] dsRows = { { "CODE", "NAME", "SQL" },
				{ "DS1", "items", "SELECT NAME, AMT FROM T_REP_ITEM WHERE AMT >= [_rep.getParam('P_MIN')#INTEGER] ORDER BY ID" } };
		fill(dataSets, dsRows);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		wb.write(bos);
		wb.close();
		return bos.toByteArray();
	}

	private static void fill(HSSFSheet sheet, String[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++)
				row.createCell(j).setCellValue(rows[i][j]);
		}
	}

	/** T_REP_ITEM with three rows */
	private static Connection itemTable() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1")
				+ ":" + System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "test"),
				System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
		Statement st = conn.createStatement();
		st.execute("DROP TABLE IF EXISTS T_REP_ITEM");
		st.execute("CREATE TABLE T_REP_ITEM (ID INT PRIMARY KEY, NAME VARCHAR(20), AMT INT)");
		st.execute("INSERT INTO T_REP_ITEM VALUES (1,'apple',1),(2,'pear',5),(3,'plum',7)");
		return conn;
	}

	private static ReportTemp importXls(byte[] xls) throws Exception {
		return ReportTempModel.getInstance().importRepTempFromXls(new ByteArrayInputStream(xls));
	}

	/**
	 * The template job: an .xls template imports, shows as HTML, and exports with its parameters, data
	 * sets and cell properties in extra sheets; that export imports again to the same template.
	 */
	@Test
	public void templateImportsExportsAndImportsAgain() throws Exception {
		ReportTemp temp = importXls(buildTemplate());
		assertEquals(1, temp.getReportCell(1, 0).getExpand());
		assertEquals("DS1", temp.getReportRow(1).getExpandDataSetCode(temp));
		String html = temp.getHtmlString("rt");
		assertTrue(html, html.contains("=DS1.NAME") && html.contains("Amount"));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		temp.exportExcel(bos, true);
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals("SUM(B2)", wb.getSheetAt(0).getRow(2).getCell(1).getCellFormula());
		assertEquals("纵向扩展", wb.getSheet("CELLPROP").getRow(1).getCell(3).getStringCellValue());
		wb.close();

		ReportTemp again = importXls(bos.toByteArray());
		assertEquals(1, again.getReportCell(1, 0).getExpand());
		assertTrue(again.getReportCell(1, 1).getLeftMasterCell() == again.getReportCell(1, 0));
		assertEquals(temp.findDataSet("DS1").getSql(), again.findDataSet("DS1").getSql());
		assertEquals(ReportParameter.PARAM_TYPE_INT, again.getParamList().get(0).getParamType());

		// without extra sheets, the cell properties travel in cell comments and the rest in the summary
		bos = new ByteArrayOutputStream();
		temp.exportExcel(bos, false);
		again = importXls(bos.toByteArray());
		assertEquals(1, again.getReportCell(1, 0).getExpand());
		assertEquals(temp.findDataSet("DS1").getSql(), again.findDataSet("DS1").getSql());
		assertEquals("P_MIN", again.getParamList().get(0).getParamCode());
	}

	/**
	 * The report job: an instance fills the expanding row with the data set's rows (SQL parameter from
	 * the report parameters), computes scripts and the Excel formula, and shows as HTML and .xls.
	 */
	@Test
	public void instanceFillsDataSetRows() throws Exception {
		Connection conn = itemTable();
		Statement st = conn.createStatement();
		try {
			ReportTemp temp = importXls(buildTemplate());
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("P_MIN", "2");
			String html = temp.newReportInst(params).getHtmlString("ri");
			assertTrue(html, html.contains("pear") && html.contains("plum") && !html.contains("apple"));
			assertTrue(html, html.contains("Total 2") && html.contains(">12<"));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			temp.newReportInst(params).exportExcel(bos);
			HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(bos.toByteArray()));
			HSSFSheet sheet = wb.getSheetAt(0);
			assertEquals("pear", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals("plum", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals("Total 2", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals("SUM(B2:B3)", sheet.getRow(3).getCell(1).getCellFormula());
			wb.close();
		} finally {
			st.execute("DROP TABLE IF EXISTS T_REP_ITEM");
			conn.close();
		}
	}

	/** The blank template that a designer starts from: it holds the extra sheets and imports as an empty template. */
	@Test
	public void blankTemplateImports() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ReportTempModel.getInstance().exportBlankRepTemp(bos);
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals("CODE", wb.getSheet("DATASET").getRow(0).getCell(0).getStringCellValue());
		wb.close();
		ReportTemp temp = importXls(bos.toByteArray());
		assertTrue(temp.getParamList().isEmpty() && temp.getDataSetList().isEmpty() && temp.getCellList().isEmpty());
	}

	/**
	 * The data edited in a fill-in report (table -> row id -> field values; id "0" is a new row, "_id" a
	 * removed one) becomes table objects that DBTableOper saves.
	 */
	@Test
	public void editDataSavesToTable() throws Exception {
		Connection conn = itemTable();
		Statement st = conn.createStatement();
		try {
			Map<String, Object> rows = new LinkedHashMap<String, Object>();
			rows.put("0", map("ID", "4", "NAME", "kiwi", "AMT", "3"));
			rows.put("2", map("AMT", "9"));
			rows.put("_3", new HashMap<String, Object>());
			List<DBTableObject> list = ReportTempModel.getInstance().repEditData2TabObjList(map("T_REP_ITEM", rows),
					new HashMap<String, Object>());
			((DBTableOper) ObjFactory.getInstance().getObjectByKey("DBTableOper")).executeTableObjects(list);
			ResultSet rs = st.executeQuery("SELECT ID, NAME, AMT FROM T_REP_ITEM ORDER BY ID");
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				sb.append(rs.getInt(1)).append(rs.getString(2)).append(rs.getInt(3)).append(';');
			assertEquals("1apple1;2pear9;4kiwi3;", sb.toString());
		} finally {
			st.execute("DROP TABLE IF EXISTS T_REP_ITEM");
			conn.close();
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
