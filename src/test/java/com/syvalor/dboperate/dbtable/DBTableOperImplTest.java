package com.syvalor.dboperate.dbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.PreParam;
import com.syvalor.dboperate.RecPageInfor;

/**
 * Reading and writing rows through the DBTableOper that ObjFactory builds under "DBTableOper".
 */
public class DBTableOperImplTest {

	private final DBTableOperImpl oper = DbtTestSupport.tabOper();

	@Test
	public void readRows() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_ROW",
				"CREATE TABLE T_DBT_ROW(ID INT PRIMARY KEY, CODE VARCHAR(10), NAME VARCHAR(30), AMT DECIMAL(10,2))",
				"INSERT INTO T_DBT_ROW VALUES(1,'C1','n1',5),(2,'C2','n2',15),(3,'C3','n3',25),(4,'C4','n4',35),(5,'C5','n5',45)");

		DBTableObject byKey = oper.getTableObject(null, "T_DBT_ROW", "ID", "2");
		assertEquals(1, byKey.size());
		assertEquals("n2", byKey.getFieldValue("NAME"));
		assertEquals(15.0, byKey.getFieldDouble("AMT"), 0.001);

		DBTableObject byKeys = oper.getTableObject_MultiKey(null, "T_DBT_ROW", new String[] { "ID", "CODE" },
				new String[] { "3", "C3" });
		assertEquals("n3", byKeys.getFieldValue("NAME"));
		assertEquals(0, oper.getTableObject_MultiKey(null, "T_DBT_ROW", new String[] { "ID", "CODE" },
				new String[] { "3", "C4" }).size());

		RecPageInfor rpi = new RecPageInfor(2, 1);
		DBTableObject page = oper.getTableObject(null, "T_DBT_ROW", "AMT>10", "ID DESC", rpi).getTabobj();
		assertEquals(2, page.size());
		List<Integer> ids = new ArrayList<Integer>();
		page.reset();
		while (page.next()) {
			ids.add(page.getFieldInt("ID"));
		}
		assertEquals(Arrays.asList(5, 4), ids);
		assertEquals(4, rpi.getRecCount());

		ConnectionCfg cfg = DbtTestSupport.getConn().getConnectionCfg(null);
		cfg.setLargeRowCnt(0); // no limit
		DBTableObject bySql;
		try {
			bySql = oper.getTableObjectBySQL(null, "SELECT ID,NAME FROM T_DBT_ROW ORDER BY ID", null).getTabobj();
		} finally {
			cfg.setLargeRowCnt(100000);
		}
		assertEquals(5, bySql.size());
		DBTableObject byPreSql = oper.getTableObjectByPreSQL(null, "SELECT NAME FROM T_DBT_ROW WHERE ID>? ORDER BY ID",
				new PreParam[] { new PreParam("3", Types.INTEGER) }, null).getTabobj();
		assertEquals("n4,n5", byPreSql.getColumnValues("NAME", ","));

		ObjectMapper mapper = new ObjectMapper();
		List<?> rows = mapper.readValue(byKeys.toJsonArray(), List.class);
		assertEquals("C3", ((Map<?, ?>) rows.get(0)).get("CODE"));
		Map<?, ?> store = mapper.readValue(bySql.toExtJsonStore("total", "rows"), Map.class);
		assertEquals(5, store.get("total"));
		assertEquals("n5", ((Map<?, ?>) ((List<?>) store.get("rows")).get(4)).get("NAME"));
	}

	@Test
	public void writeRows() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_W",
				"CREATE TABLE T_DBT_W(ID BIGINT PRIMARY KEY, NAME VARCHAR(30), TS TIMESTAMP NULL)",
				"INSERT INTO T_DBT_W(ID,NAME) VALUES(1,'old1'),(2,'old2'),(3,'old3')");

		DBTableObject t = new DBTableObject();
		t.setTableName("T_DBT_W");
		t.setKeyField("ID");
		t.setFieldValue("ID", "1");
		t.setFieldValue("NAME", "new1");
		t.setWillDo(DBTableObject.TABUPDATEDO);
		t.insertNext();
		t.setFieldValue("ID", "2");
		t.setWillDo(DBTableObject.TABDELETEDO);
		t.insertNext();
		t.setFieldValue("ID", "3");
		t.setFieldValue("NAME", "new3");
		t.setWillDo(DBTableObject.TABINSERTUPDATEDO);
		t.insertNext();
		t.setFieldValue("ID", "10");
		t.setFieldValue("NAME", "ins10");
		t.setFieldDBFnValue("TS", "CURRENT_TIMESTAMP");
		t.setWillDo(DBTableObject.TABINSERTDO);
		oper.executeTabObject(null, t);
		assertEquals("1:new1,3:new3,10:ins10", rows("T_DBT_W"));

		// kind 2 (max+1) for an empty key; a failing statement rolls the whole list back
		DBTableObject gen = new DBTableObject();
		gen.setTableName("T_DBT_W");
		gen.setKeyFieldGenerator("ID", 2);
		gen.setFieldValue("NAME", "max");
		gen.setWillDo(DBTableObject.TABINSERTDO);
		try {
			oper.executeTableObjects(null, Arrays.asList(gen, "UPDATE T_DBT_W SET NO_SUCH_COL=1"));
			fail();
		} catch (DBException e) {
			assertEquals("1:new1,3:new3,10:ins10", rows("T_DBT_W"));
		}
		gen.setFieldValue("ID", "");
		oper.executeTableObjects(null, Arrays.asList(gen, "UPDATE T_DBT_W SET NAME='upd' WHERE ID=1"));
		assertEquals("1:upd,3:new3,10:ins10,11:max", rows("T_DBT_W"));

		// kind 1 (time<<16 + counter)
		DBTableObject cnt = new DBTableObject();
		cnt.setTableName("T_DBT_W");
		cnt.setKeyFieldGenerator("ID", 1);
		cnt.setFieldValue("NAME", "cnt");
		cnt.setWillDo(DBTableObject.TABINSERTDO);
		long before = System.currentTimeMillis() << 16;
		oper.executeTabObject(null, cnt);
		assertTrue(cnt.getFieldLong("ID") >= before);

		// a row without an action is refused
		DBTableObject none = new DBTableObject();
		none.setTableName("T_DBT_W");
		none.setKeyField("ID");
		none.setFieldValue("ID", "99");
		try {
			oper.executeTabObject(null, none);
			fail();
		} catch (DBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not support operate kind"));
		}

		assertTrue(oper.hasTable(null, "T_DBT_W"));
		assertFalse(oper.hasTable(null, "T_DBT_NO_SUCH"));
		oper.truncateTable(null, "T_DBT_W");
		assertEquals("", rows("T_DBT_W"));
	}

	@Test
	public void writeByLocateFieldsAndAddedRows() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_LOC",
				"CREATE TABLE T_DBT_LOC(ID INT PRIMARY KEY, CODE VARCHAR(10), NAME VARCHAR(30))",
				"INSERT INTO T_DBT_LOC VALUES(1,'C1','n1'),(2,'C2','n2'),(3,'C3','n3')");

		// no key field: the located fields are the where clause
		DBTableObject t = new DBTableObject();
		t.setTableName("T_DBT_LOC");
		t.setLocateFields(new String[] { "CODE" });
		t.setFieldValue("CODE", "C2");
		t.setFieldValue("NAME", "upd2");
		t.setWillDo(DBTableObject.TABUPDATEDO);
		t.insertNext();
		t.setFieldValue("CODE", "C3");
		t.setWillDo(DBTableObject.TABDELETEDO);
		oper.executeTabObject(null, t);
		assertEquals("1:n1,2:upd2", rows("T_DBT_LOC"));

		// rows appended with add() are all written
		DBTableObject a = new DBTableObject();
		a.setTableName("T_DBT_LOC");
		a.setKeyField("ID");
		a.setFieldValue("ID", "4");
		a.setFieldValue("NAME", "n4");
		a.setWillDo(DBTableObject.TABINSERTDO);
		a.add(new DBTableRow(a));
		a.setFieldValue("ID", "5");
		a.setFieldValue("NAME", "n5");
		a.setWillDo(DBTableObject.TABINSERTDO);
		assertEquals(2, a.size());
		oper.executeTabObject(null, a);
		assertEquals("1:n1,2:upd2,4:n4,5:n5", rows("T_DBT_LOC"));
	}

	@Test
	public void uuidAndSequenceTableObjects() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_WU",
				"CREATE TABLE T_DBT_WU(ID VARCHAR(32) PRIMARY KEY, NAME VARCHAR(30))");
		DBUUIDTabObject u = new DBUUIDTabObject();
		u.setTableName("T_DBT_WU");
		u.setFieldValue("NAME", "a");
		u.setWillDo(DBTableObject.TABINSERTDO);
		u.insertNext();
		u.setFieldValue("NAME", "b");
		u.setWillDo(DBTableObject.TABINSERTDO);
		oper.executeTabObject(null, u);
		DBTableObject read = oper.getTableObjectBySQL(null, "SELECT ID FROM T_DBT_WU", null).getTabobj();
		assertEquals(2, read.size());
		read.reset();
		read.next();
		String id1 = read.getFieldValue("ID");
		read.next();
		assertTrue(id1.matches("[0-9a-f]{32}"));
		assertNotEquals(id1, read.getFieldValue("ID"));

		// an empty key of a DBSeqTabObject takes the sequence's next value
		DbtTestSupport.exec("DROP SEQUENCE IF EXISTS T_DBT_SEQ", "CREATE SEQUENCE T_DBT_SEQ START WITH 7");
		DBSeqTabObject s = new DBSeqTabObject("ID", "T_DBT_SEQ");
		s.setTableName("T_DBT_WU");
		s.setFieldValue("NAME", "c");
		s.setWillDo(DBTableObject.TABINSERTDO);
		oper.executeTabObject(null, s);
		assertEquals(1, oper.getTableObject(null, "T_DBT_WU", "ID", "7").size());
		s.setFieldValue("ID", "S1");
		oper.executeTabObject(null, s);
		assertEquals(1, oper.getTableObject(null, "T_DBT_WU", "ID", "S1").size());
	}

	private String rows(String table) {
		DBTableObject t = oper.getTableObjectBySQL(null, "SELECT ID,NAME FROM " + table + " ORDER BY ID", null)
				.getTabobj();
		StringBuilder sb = new StringBuilder();
		t.reset();
		while (t.next()) {
			sb.append(sb.length() > 0 ? "," : "").append(t.getFieldValue("ID")).append(':')
					.append(t.getFieldValue("NAME"));
		}
		return sb.toString();
	}
}
