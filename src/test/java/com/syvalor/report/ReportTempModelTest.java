package com.syvalor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class ReportTempModelTest {

	/**
	 * sheet0: a header row (A1 with a display text in its comment, C1 a script of the computed
	 * parameter P_TOP, E1 one column wider than the rows below), a row that expands over data set
	 * DS1 and groups by category (C2's comment: expand=1, groupInfo=1; A2 editable through the
	 * CELLPROP sheet), a total row and a formula row. The Excel formulas are left out when
	 * formulas is false (the inst2 engine has no cell lookup for them).
	 */
	private static byte[] buildTemplate(boolean formulas) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("rep");
		HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
		HSSFRow row = sheet.createRow(0);
		comment(patriarch, row.createCell(0), "Amount", "<addInfo><display>Amount (kg)</display></addInfo>");
		row.createCell(1).setCellValue("Double");
		row.createCell(2).setCellValue("=_rep.getParam('P_TOP')");
		row.createCell(3).setCellValue("Name");
		row.createCell(4).setCellValue("Note <x>");
		row = sheet.createRow(1);
		row.createCell(0).setCellValue("=DS1.AMT");
		comment(patriarch, row.createCell(2), "=DS1.CAT", "<addInfo><expand>1</expand><groupInfo>1</groupInfo></addInfo>");
		row.createCell(3).setCellValue("=DS1.NAME");
		row = sheet.createRow(2);
		row.createCell(2).setCellValue("='Total ' + _rep.getParam('P_MIN')");
		if (formulas) {
			sheet.getRow(1).createCell(1).setCellFormula("A2*2");
			row.createCell(0).setCellFormula("SUM(A2)");
			row.createCell(1).setCellFormula("AVERAGE(A2:B2)");
			row.createCell(3).setCellFormula("MAX(A2)-MIN(A2)");
			sheet.createRow(3).createCell(0).setCellFormula("(A3+D3)/2*1.5");
		}
		fill(wb.createSheet("PARAMETER"), new String[][] { { "CODE", "NAME", "TYPE", "EXP" }, { "P_MIN", "min", "整数", "" },
				{ "P_NOT", "not", "字符串", "" }, { "P_TOP", "top", "整数", "_rep.getParam('P_MIN') * 10" } });
		fill(wb.createSheet("DATASET"), new String[][] { { "CODE", "NAME", "SQL" }, { "DS1", "items",
				"SELECT ID, CAT, NAME, AMT FROM T_REP_ITEM WHERE AMT >= [_rep.getParam('P_MIN')#INTEGER]"
						+ " AND NAME <> [_rep.getParam('P_NOT')#VARCHAR#_13,0] ORDER BY CAT, ID" } });
		fill(wb.createSheet("TEMPPROP"), new String[][] { { "FILLREP", "REPORTACTION" }, { "是", "save.do" } });
		fill(wb.createSheet("CELLPROP"), new String[][] {
				{ "CELLINDEX", "editMode", "editTableName", "editTableField", "editBizId", "format" },
				{ "A2", "编辑框", "T_REP_ITEM", "AMT#amount", "=DS1.ID", "0.0~12" } });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		wb.write(bos);
		wb.close();
		return bos.toByteArray();
	}

	private static void comment(HSSFPatriarch patriarch, HSSFCell cell, String value, String addInfo) {
		cell.setCellValue(value);
		HSSFComment comment = patriarch.createComment(new HSSFClientAnchor(0, 0, 0, 0, (short) 5, 1, (short) 6, 3));
		comment.setString(new HSSFRichTextString(addInfo));
		cell.setCellComment(comment);
	}

	private static void fill(HSSFSheet sheet, String[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++)
				row.createCell(j).setCellValue(rows[i][j]);
		}
	}

	/** T_REP_ITEM with four rows */
	private static Connection itemTable() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("db.host", "127.0.0.1")
				+ ":" + System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "test"),
				System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
		Statement st = conn.createStatement();
		st.execute("DROP TABLE IF EXISTS T_REP_ITEM");
		st.execute("CREATE TABLE T_REP_ITEM (ID INT PRIMARY KEY, CAT VARCHAR(20), NAME VARCHAR(20), AMT INT)");
		st.execute("INSERT INTO T_REP_ITEM VALUES (1,'fruit','apple',1),(2,'fruit','pear',5),(3,'fruit','plum',7),(4,'nut','walnut',4)");
		return conn;
	}

	private static void dropItemTable(Connection conn) throws Exception {
		conn.createStatement().execute("DROP TABLE IF EXISTS T_REP_ITEM");
		conn.close();
	}

	private static ReportTemp importXls(byte[] xls) throws Exception {
		return ReportTempModel.getInstance().importRepTempFromXls(new ByteArrayInputStream(xls));
	}

	private static Map<String, Object> params(String min, String not) {
		return map("P_MIN", min, "P_NOT", not);
	}

	/**
	 * The template job: an .xls template imports with its parameters, data sets, template and cell
	 * properties; exported with extra sheets, or with everything in comments, it imports again to a
	 * template that fills to the same report (a cell left of its expanding master keeps its master;
	 * group and display survive the CELLPROP sheet).
	 */
	@Test
	public void templateImportsExportsAndImportsAgain() throws Exception {
		ReportTemp temp = importXls(buildTemplate(true));
		assertEquals(1, temp.getReportCell(1, 2).getExpand());
		assertEquals("DS1", temp.getReportRow(1).getExpandDataSetCode(temp));
		assertTrue(temp.getReportCell(1, 0).getLeftMasterCell() == temp.getReportCell(1, 2));
		assertEquals(ReportCell.EDITMODE_TEXT, temp.getReportCell(1, 0).getEditMode());
		assertEquals(1, temp.getFillRep());
		String html = temp.getHtmlString("rt");
		assertTrue(html, html.contains("=DS1.NAME") && html.contains("Amount (kg)"));

		Connection conn = itemTable();
		try {
			String filled = temp.newReportInst(params("2", null)).getHtmlString("r");
			for (boolean otherInfo2Sheet : new boolean[] { true, false }) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				temp.exportExcel(bos, otherInfo2Sheet);
				ReportTemp again = importXls(bos.toByteArray());
				assertEquals(filled, again.newReportInst(params("2", null)).getHtmlString("r"));
				assertEquals(html, again.getHtmlString("rt"));
				assertEquals("save.do", again.getReportAction());
				assertEquals("_rep.getParam('P_MIN') * 10", again.getParamList().get(2).getParamExp());
				assertEquals(temp.findDataSet("DS1").getSql(), again.findDataSet("DS1").getSql());
			}
			// a cell whose only property is transHtmlSpecChar keeps it through the CELLPROP sheet
			temp.getReportCell(0, 4).setTransHtmlSpecChar(true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			temp.exportExcel(bos, true);
			assertTrue(importXls(bos.toByteArray()).getHtmlString("rt").contains("Note&nbsp;&lt;x&gt;"));

			// texts with an ampersand or angle bracket keep all properties through the comments
			temp.getReportCell(0, 0).setDisplay("Amount & <kg>");
			temp.setReportAction("save.do?a=1&b=2");
			temp.getParamList().get(0).setParamName("min & <max>");
			temp.findDataSet("DS1").setDataSetName("items & <more>");
			bos = new ByteArrayOutputStream();
			temp.exportExcel(bos, false);
			ReportTemp again = importXls(bos.toByteArray());
			assertEquals("Amount & <kg>", again.getReportCell(0, 0).getDisplay());
			assertEquals("save.do?a=1&b=2", again.getReportAction());
			assertEquals("min & <max>", again.getParamList().get(0).getParamName());
			assertEquals("items & <more>", again.findDataSet("DS1").getDataSetName());
		} finally {
			dropItemTable(conn);
		}
	}

	/**
	 * The report job: an instance fills the expanding row with the data set's rows (SQL parameters
	 * bound from the report parameters; an empty P_NOT drops its clause), groups equal categories,
	 * computes scripts, the computed parameter and the Excel formulas, and shows as HTML (with the
	 * fill-in information) and .xls.
	 */
	@Test
	public void instanceFillsDataSetRows() throws Exception {
		Connection conn = itemTable();
		try {
			ReportTemp temp = importXls(buildTemplate(true));
			String html = temp.newReportInst(params("2", null)).getHtmlString("ri");
			for (String s : new String[] { "Amount (kg)", ">20<", "rowspan='2' >fruit<", ">pear<", ">5.0<", ">10<",
					">walnut<", "Total 2", ">16<", ">8<", ">3<", ">14.25<", "bizId=\"2\"", "EDIT_TABLE=\"T_REP_ITEM\"",
					"FIELD_TYPE=\"int\"" })
				assertTrue(s + " in " + html, html.contains(s));
			assertFalse(html, html.contains("apple"));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			temp.newReportInst(params("2", null)).exportExcel(bos);
			HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(bos.toByteArray()));
			HSSFSheet sheet = wb.getSheetAt(0);
			assertEquals("fruit", sheet.getRow(1).getCell(2).getStringCellValue());
			assertEquals("C2:C3", sheet.getMergedRegion(0).formatAsString());
			assertEquals(7, sheet.getRow(2).getCell(0).getNumericCellValue(), 0);
			assertEquals("A3*2", sheet.getRow(2).getCell(1).getCellFormula());
			assertEquals("SUM(A2:A4)", sheet.getRow(4).getCell(0).getCellFormula());
			assertEquals("AVERAGE(A2:B4)", sheet.getRow(4).getCell(1).getCellFormula());
			assertEquals("(A5+D5)/2*1.5", sheet.getRow(5).getCell(0).getCellFormula());
			wb.close();

			// a given P_NOT is a bound value, quote and all
			assertFalse(temp.newReportInst(params("2", "pear")).getHtmlString("ri").contains(">pear<"));
			assertTrue(temp.newReportInst(params("2", "it's")).getHtmlString("ri").contains(">pear<"));

			// records without a category group together
			PreparedStatement ps = conn.prepareStatement("INSERT INTO T_REP_ITEM VALUES (?,NULL,?,?)");
			for (Object[] r : new Object[][] { { 5, "fig", 3 }, { 6, "kiwi", 6 } }) {
				ps.setInt(1, (Integer) r[0]);
				ps.setString(2, (String) r[1]);
				ps.setInt(3, (Integer) r[2]);
				ps.executeUpdate();
			}
			html = temp.newReportInst(params("2", null)).getHtmlString("ri");
			assertTrue(html, html.contains(">fig<") && html.contains(">kiwi<") && html.contains("rowspan='2' >fruit<"));
		} finally {
			dropItemTable(conn);
		}
	}

	/** The same through the inst2 engine, as far as it goes: scripts and expanding rows in HTML. */
	@Test
	public void instance2FillsDataSetRows() throws Exception {
		Connection conn = itemTable();
		try {
			String html = importXls(buildTemplate(false)).newReportInst2(params("2", null)).getHtmlString("ri");
			for (String s : new String[] { ">20<", ">pear<", ">plum<", ">walnut<", "Total 2" })
				assertTrue(s + " in " + html, html.contains(s));
			assertFalse(html, html.contains("apple"));

			// with a second expanding cell in the row, the cells that follow it still repeat with the row
			HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(buildTemplate(false)));
			comment(wb.getSheetAt(0).createDrawingPatriarch(), wb.getSheetAt(0).getRow(1).createCell(4), "=DS1.ID",
					"<addInfo><expand>1</expand></addInfo>");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			wb.write(bos);
			wb.close();
			html = importXls(bos.toByteArray()).newReportInst2(params("2", null)).getHtmlString("ri");
			assertTrue(html, html.contains(">7.0<") && html.contains(">plum<") && html.contains(">walnut<"));
		} finally {
			dropItemTable(conn);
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
		try {
			Map<String, Object> rows = new LinkedHashMap<String, Object>();
			rows.put("0", map("ID", "5", "NAME", "kiwi", "AMT", "3"));
			rows.put("2", map("AMT", "9"));
			rows.put("_3", new HashMap<String, Object>());
			List<DBTableObject> list = ReportTempModel.getInstance().repEditData2TabObjList(map("T_REP_ITEM", rows),
					new HashMap<String, Object>());
			((DBTableOper) ObjFactory.getInstance().getObjectByKey("DBTableOper")).executeTableObjects(list);
			ResultSet rs = conn.createStatement().executeQuery("SELECT ID, NAME, AMT FROM T_REP_ITEM ORDER BY ID");
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				sb.append(rs.getInt(1)).append(rs.getString(2)).append(rs.getInt(3)).append(';');
			assertEquals("1apple1;2pear9;4walnut4;5kiwi3;", sb.toString());
		} finally {
			dropItemTable(conn);
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
