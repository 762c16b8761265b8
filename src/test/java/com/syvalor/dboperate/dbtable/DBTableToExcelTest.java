package com.syvalor.dboperate.dbtable;

import static org.junit.Assert.assertEquals;

import com.syvalor.dboperate.PreParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Excel export of table objects, read back with POI or as SpreadsheetML.
 */
public class DBTableToExcelTest {

	private static final String SS = "urn:schemas-microsoft-com:office:spreadsheet";

	private static DBTableOperImpl oper;

	@BeforeClass
	public static void createTable() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_XLS",
				"CREATE TABLE T_DBT_XLS(ID INT PRIMARY KEY, NAME VARCHAR(20), AMT DECIMAL(10,2))",
				"SET max_recursive_iterations=10000",
				"INSERT INTO T_DBT_XLS WITH RECURSIVE S(N) AS (SELECT 1 UNION ALL SELECT N+1 FROM S WHERE N<5001)"
						+ " SELECT N, CONCAT('n<',N), N*1.5 FROM S");
		oper = DbtTestSupport.tabOper();
	}

	private static DBTableObject query(int maxId) {
		return oper.getTableObjectByPreSQL(null, "SELECT ID,NAME,AMT FROM T_DBT_XLS WHERE ID<=? ORDER BY ID",
				new PreParam[] { new PreParam(maxId) }, null).getTabobj();
	}

	@Test
	public void toExcelSwitchesByRowCount() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		query(3).toExcel(os);
		try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(os.toByteArray()))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("NAME", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("n<3", sheet.getRow(3).getCell(1).getStringCellValue());
			assertEquals(4.5, sheet.getRow(3).getCell(2).getNumericCellValue(), 0.001);
			assertEquals(3, sheet.getLastRowNum());
		}

		os = new ByteArrayOutputStream();
		query(5001).toExcel(os);
		Document doc = parse(os);
		NodeList rows = doc.getElementsByTagNameNS(SS, "Row");
		assertEquals(5002, rows.getLength());
		NodeList last = ((Element) rows.item(5001)).getElementsByTagNameNS(SS, "Data");
		assertEquals("5001", last.item(0).getTextContent());
		assertEquals("Number", ((Element) last.item(0)).getAttributeNS(SS, "Type"));
		assertEquals("n<5001", last.item(1).getTextContent());
	}

	private static DBTabXlsModel model() {
		DBTabXlsModel m = new DBTabXlsModel(query(2));
		m.setColumnFieldArr(new String[] { "NAME", "AMT" });
		m.setColumnCaptionArr(new String[] { "Name", "Amount" });
		m.setTitle("Amounts");
		m.setSheetName("Data");
		return m;
	}

	@Test
	public void modelWriters() throws Exception {
		DBTableToExcel[] writers = { new DBTableToExcelPoi(), new DBTableToExcelXssf(), new DBTableToExcelSxssf() };
		for (int i = 0; i < writers.length; i++) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			writers[i].toExcel(model(), os);
			ByteArrayInputStream in = new ByteArrayInputStream(os.toByteArray());
			try (Workbook wb = i == 0 ? new HSSFWorkbook(in) : new XSSFWorkbook(in)) {
				Sheet sheet = wb.getSheet("Data");
				assertEquals("Amounts", sheet.getRow(0).getCell(0).getStringCellValue());
				assertEquals("Amount", sheet.getRow(1).getCell(1).getStringCellValue());
				assertEquals("n<2", sheet.getRow(3).getCell(0).getStringCellValue());
				assertEquals(3.0, sheet.getRow(3).getCell(1).getNumericCellValue(), 0.001);
			}
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new DBTableToExcelXml().toExcel(new DBTabXlsModel[] { model(), model() }, os);
		Document doc = parse(os);
		NodeList sheets = doc.getElementsByTagNameNS(SS, "Worksheet");
		assertEquals(2, sheets.getLength());
		assertEquals("Data2", ((Element) sheets.item(1)).getAttributeNS(SS, "Name"));
		NodeList data = ((Element) sheets.item(1)).getElementsByTagNameNS(SS, "Data");
		assertEquals("Amounts", data.item(0).getTextContent());
		assertEquals("3.00", data.item(data.getLength() - 1).getTextContent());
	}

	@Test
	public void oneColumnWithMarkupInTitle() throws Exception {
		DBTabXlsModel m = new DBTabXlsModel(query(2));
		m.setColumnFieldArr(new String[] { "NAME" });
		m.setColumnCaptionArr(new String[] { "Name <short>" });
		m.setTitle("A & B");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new DBTableToExcelPoi().toExcel(m, os);
		try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(os.toByteArray()))) {
			assertEquals("A & B", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			assertEquals("n<2", wb.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
		}

		os = new ByteArrayOutputStream();
		new DBTableToExcelXml().toExcel(new DBTabXlsModel[] { m }, os);
		NodeList data = parse(os).getElementsByTagNameNS(SS, "Data");
		assertEquals("A & B", data.item(0).getTextContent());
		assertEquals("Name <short>", data.item(1).getTextContent());
	}

	private static Document parse(ByteArrayOutputStream os) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(os.toByteArray()));
	}
}
