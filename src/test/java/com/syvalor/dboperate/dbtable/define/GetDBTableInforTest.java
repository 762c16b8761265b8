package com.syvalor.dboperate.dbtable.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOperImpl;
import com.syvalor.dboperate.dbtable.DBTableRow;
import com.syvalor.dboperate.dbtable.field.TabFieldDefCalc;
import com.syvalor.dboperate.dbtable.DbtTestSupport;
import com.syvalor.dboperate.dbtable.replacedata.RDConstCfg;

/**
 * Table definitions from the database's metadata, from an XML file and from the PF_OBJ_*
 * configuration tables.
 */
public class GetDBTableInforTest {

	private static GetConnection getConn;

	@BeforeClass
	public static void createTables() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_EMP", "DROP TABLE IF EXISTS T_DBT_DEPT",
				"CREATE TABLE T_DBT_DEPT(ID INT PRIMARY KEY, NAME VARCHAR(30))",
				"CREATE TABLE T_DBT_EMP(ID INT PRIMARY KEY, NAME VARCHAR(30), SEX CHAR(1), DEPT_ID INT,"
						+ " SALARY DECIMAL(10,2), KEY IX_T_DBT_EMP_NAME(NAME),"
						+ " CONSTRAINT FK_T_DBT_EMP_DEPT FOREIGN KEY(DEPT_ID) REFERENCES T_DBT_DEPT(ID))",
				"INSERT INTO T_DBT_DEPT VALUES(10,'Sales'),(20,'Dev')",
				"INSERT INTO T_DBT_EMP VALUES(1,'Ann','2',20,100.5),(2,'Bob','1',10,0)");
		getConn = DbtTestSupport.getConn();
	}

	@Test
	public void definitionFromMetadata() {
		GetDBTableInfor gi = new GetDBTableInfor(new DBTableDefineCfg(getConn));
		DBTableInfor emp = gi.getTabInfor(null, "T_DBT_EMP");
		assertArrayEquals(new String[] { "ID", "NAME", "SEX", "DEPT_ID", "SALARY" }, emp.getFieldNames());
		assertArrayEquals(new String[] { "ID" }, emp.getKeyFields());
		assertEquals(Types.DECIMAL, emp.getFieldDef("SALARY").getFieldType());
		assertEquals(2, emp.getFieldDef("SALARY").getFieldScale());
		assertFalse(emp.isVirtual());
		assertSame(emp, gi.getTabInfor(getConn.getDftDBID(), "T_DBT_EMP"));
		// a cached table is no report config
		assertNull(gi.getRDCfg(null, "T_DBT_EMP"));
	}

	/** The calculate fields of T_DBT_tabDefine.xml. */
	public static String nameSex(DBTableRow row, String fieldName) {
		return row.getFieldValue("NAME") + "/" + row.getFieldReplaceValue("SEX");
	}

	@Test
	public void definitionFromXml() {
		XMLTableDefineCfg cfg = new XMLTableDefineCfg(getConn);
		cfg.setCfgFielName("/cfg/T_DBT_tabDefine.xml");
		GetDBTableInfor gi = new GetDBTableInfor(cfg);

		DBTableInfor emp = gi.getTabInfor(null, "T_DBT_EMP");
		assertEquals("Employee", emp.getTableLabel());
		assertArrayEquals(new String[] { "ID" }, emp.getKeyFields());
		assertEquals("replace", emp.getFieldDef("SEX").getType());
		assertEquals("Sex", emp.getFieldDef("SEX").getLabelStr());
		assertTrue(gi.getRDCfg(null, "T_DBT_SEX") instanceof RDConstCfg);

		// the parent table comes from the linked file
		DBTableInfor dept = gi.getTabInfor(null, "T_DBT_DEPT");
		assertEquals("Department", dept.getTableLabel());
		assertSame(dept, emp.getPtabRefs().get(0).getPTableInfo());
		assertTrue(dept.getChildTabs().contains(emp));

		DBTableInfor empv = gi.getTabInfor(null, "T_DBT_EMPV");
		assertTrue(empv.isVirtual());
		// NAME is made a calculate field, and those are not among the table's column names
		assertArrayEquals(new String[] { "ID", "DEPT_ID" }, empv.getFieldNames());

		// replace fields show their replaced values, the virtual table reads through its SQL
		DBTableOperImpl oper = new DBTableOperImpl(gi);
		DBTableObject row = oper.getTableObject(null, "T_DBT_EMP", "ID", "1");
		assertEquals("2", row.getFieldValue("SEX"));
		assertEquals("Female", row.getFieldReplaceValue("SEX"));
		assertEquals("Dev", row.getFieldReplaceValue("DEPT_ID"));
		assertEquals("Ann/Female", row.getCalcFieldValue("NAME_SEX"));
		assertTrue(empv.getFieldDef("NAME") instanceof TabFieldDefCalc);
		assertEquals(1, oper.getTableObject(null, "T_DBT_EMPV", null, null, (RecPageInfor) null).getTabobj().size());
	}

	@Test
	public void definitionFromConfigTables() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS PF_OBJ_REPLACE", "DROP TABLE IF EXISTS PF_OBJ_TABLE",
				"DROP TABLE IF EXISTS PF_OBJ_FIELD", "DROP TABLE IF EXISTS PF_OBJ_TABLEREL",
				"CREATE TABLE PF_OBJ_REPLACE(REPNAME VARCHAR(40), REPTYPE VARCHAR(10), PARAMCNT INT,"
						+ " PARAMTYPES VARCHAR(100), SELSQL VARCHAR(500), CONTENT VARCHAR(500), XSXH INT)",
				"CREATE TABLE PF_OBJ_TABLE(TABNAME VARCHAR(40), ISTAB INT, FROMDB INT, SELSQL VARCHAR(500),"
						+ " TABLABEL VARCHAR(60), KEYFLDS VARCHAR(100), KEYGEN INT, KEYPARAM VARCHAR(60),"
						+ " LISTFLDS VARCHAR(200), XSXH INT)",
				"CREATE TABLE PF_OBJ_FIELD(TABNAME VARCHAR(40), FLDNAME VARCHAR(40), FLDKIND VARCHAR(20),"
						+ " DATATYPE VARCHAR(20), FLDSIZE INT, FLDSCALE INT, FLDLABEL VARCHAR(60), VISIBLE INT,"
						+ " FLD1 VARCHAR(200), FLD2 VARCHAR(200), FLD3 VARCHAR(200), XSXH INT)",
				"CREATE TABLE PF_OBJ_TABLEREL(CTAB VARCHAR(40), PTAB VARCHAR(40), CFLDS VARCHAR(100))",
				"INSERT INTO PF_OBJ_REPLACE(REPNAME,REPTYPE,CONTENT,XSXH) VALUES('T_DBT_SEX','const','1:Male,2:Female',1)",
				"INSERT INTO PF_OBJ_TABLE(TABNAME,ISTAB,FROMDB,TABLABEL,KEYFLDS,KEYGEN,LISTFLDS,XSXH)"
						+ " VALUES('T_DBT_DEPT',1,1,'Department','ID',2,'NAME',1),"
						+ "('T_DBT_EMP',1,1,'Employee','ID',1,'ID,NAME',2)",
				"INSERT INTO PF_OBJ_FIELD(TABNAME,FLDNAME,FLDKIND,FLDLABEL,VISIBLE,FLD1,XSXH)"
						+ " VALUES('T_DBT_EMP','SEX','replace','Sex',1,'T_DBT_SEX',1),"
						+ "('T_DBT_EMP','SALARY','regular',NULL,0,NULL,2)",
				"INSERT INTO PF_OBJ_TABLEREL VALUES('T_DBT_EMP','T_DBT_DEPT','DEPT_ID')");
		DBTableDefineCfg cfg = new DBTableDefineCfg(getConn);
		cfg.setLoadCfgFromDB(true);
		GetDBTableInfor gi = new GetDBTableInfor(cfg);

		DBTableInfor emp = gi.getTabInfor(null, "T_DBT_EMP");
		assertEquals("Employee", emp.getTableLabel());
		assertEquals(1, emp.getKeyGen());
		assertArrayEquals(new String[] { "ID", "NAME" }, emp.getListFields());
		assertEquals("replace", emp.getFieldDef("SEX").getType());
		assertTrue(emp.getFieldDef("SEX").isVisible());
		assertFalse(emp.getFieldDef("SALARY").isVisible());
		assertTrue(gi.getRDCfg(null, "T_DBT_SEX") instanceof RDConstCfg);
		DBTableInfor dept = gi.getTabInfor(null, "T_DBT_DEPT");
		assertTrue(dept.getChildTabs().contains(emp));

		DBTableOperImpl oper = new DBTableOperImpl(gi);
		DBTableObject row = oper.getTableObject(null, "T_DBT_EMP", "ID", "2");
		assertEquals("Male", row.getFieldReplaceValue("SEX"));

		// an insert with no key takes the generator the definition names (KEYGEN 2: max+1)
		DBTableObject newDept = new DBTableObject();
		newDept.setTableName("T_DBT_DEPT");
		newDept.setKeyField("ID");
		newDept.setFieldValue("NAME", "Ops");
		newDept.setWillDo(DBTableObject.TABINSERTDO);
		oper.executeTabObject(null, newDept);
		assertEquals("21", newDept.getFieldValue("ID"));
	}
}
