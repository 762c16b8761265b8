package com.syvalor.dboperate.dbtable.define.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbtable.DbtTestSupport;
import com.syvalor.dboperate.dbtable.define.DBTableDefineCfg;
import com.syvalor.dboperate.dbtable.define.GetDBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;

/**
 * The metadata browser lists the test tables with their fields, indexes and foreign keys.
 */
public class GeneralTabInfoDBLoaderTest {

	@Test
	public void browseTestTables() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_MC", "DROP TABLE IF EXISTS T_DBT_MP",
				"CREATE TABLE T_DBT_MP(PID INT, PCODE VARCHAR(10), PRIMARY KEY(PID,PCODE))",
				"CREATE TABLE T_DBT_MC(ID INT PRIMARY KEY, NAME VARCHAR(30), PID INT, PCODE VARCHAR(10),"
						+ " KEY IX_T_DBT_MC_NAME(NAME), CONSTRAINT FK_T_DBT_MC FOREIGN KEY(PID,PCODE)"
						+ " REFERENCES T_DBT_MP(PID,PCODE) ON DELETE CASCADE)");
		GetConnection getConn = DbtTestSupport.getConn();
		String dbid = getConn.getDftDBID();
		String schema = getConn.getDftSchema(dbid);
		TabInfoDBLoader loader = new GetDBTableInfor(new DBTableDefineCfg(getConn)).getTabInfoDBLoader(dbid);
		assertTrue(loader instanceof GeneralTabInfoDBLoader);

		assertTrue(loader.getSchemas(dbid, false, null).length > 0);
		List<String> names = new ArrayList<String>();
		for (TabSimpleInfo tab : loader.getTables(dbid, new String[] { schema }, new String[] { "T_DBT_M%" })) {
			names.add(tab.getTabName().toUpperCase());
			assertEquals(DBObject.OBJ_TABLE, tab.getObjType());
		}
		assertTrue(names.toString(), names.contains("T_DBT_MP") && names.contains("T_DBT_MC"));
		assertEquals(names.size(), loader.getDBObjects(dbid, new String[] { schema }, new String[] { "T_DBT_M%" }).length);

		TabFieldDef[] flds = loader.getTableFields(dbid, schema, "T_DBT_MP");
		assertEquals("PID", flds[0].getFieldName());
		// a column without a comment is labelled with its name
		assertEquals("PID", flds[0].getLabelStr());
		assertTrue(flds[0].isKeyField() && flds[1].isKeyField());

		List<String> indexes = new ArrayList<String>();
		for (TabIndex idx : loader.getTableIndexs(dbid, schema, "T_DBT_MC")) {
			indexes.add(idx.getIndexName().toUpperCase() + ":" + idx.getColStr().toUpperCase());
		}
		assertTrue(indexes.toString(), indexes.contains("IX_T_DBT_MC_NAME:NAME"));

		TabForeign[] childFks = loader.getTableForeigns(dbid, schema, "T_DBT_MC");
		assertEquals(1, childFks.length);
		assertArrayEquals(new String[] { "FK_T_DBT_MC", "T_DBT_MP", "PID,PCODE", "T_DBT_MC", "PID,PCODE", "CASCADE" },
				new String[] { childFks[0].getForeignName(), childFks[0].getParentTabName().toUpperCase(),
						childFks[0].getParentRefFields().toUpperCase(), childFks[0].getChildTabName().toUpperCase(),
						childFks[0].getChildRefFields().toUpperCase(), childFks[0].getDeleteRule() });
		// the parent sees the same key from its side
		assertEquals("T_DBT_MC", loader.getTableForeigns(dbid, schema, "T_DBT_MP")[0].getChildTabName().toUpperCase());
	}
}
