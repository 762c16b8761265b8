/*
 * Reads table, column, key, index, schema and procedure metadata through JDBC DatabaseMetaData for
 * the connection chosen by DBID, turning result-set rows into the package's value objects. Each
 * lookup that opens a connection gets it from the GetConnection source and hands it back through
 * closeConnection in a finally block, and SQLException is rethrown as DBException. Column
 * definitions come from getColumns plus getPrimaryKeys, with a fallback that runs a SELECT that
 * can match no rows and reads its result-set metadata. Constraints, triggers, functions, sequences
 * and every DDL getter return null, and the Access and Excel subclasses override the parts their
 * drivers cannot supply.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableOperImpl;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class GeneralTabInfoDBLoader implements TabInfoDBLoader {
	/**
	 * Connection source used by every lookup; it also supplies the per-DBID configuration passed
	 * back to closeConnection and read for the SQL logger.
	 */
	protected GetConnection getConn;

	public GeneralTabInfoDBLoader(GetConnection getConn) {
		this.getConn = getConn;
	}

	protected AbstractLogger getLogger(String DBID) {
		return getConn.getConnectionCfg(DBID).getSqlLogger();
	}

	public TabConstraint[] getTableConstraints(String DBID,String schema, String tabName) {
		// TODO Need to implements.
		return null;
	}

	public String getTableDDL(String DBID,String schema, String tabName) {
		return null;
	}

	/**
	 * Foreign keys of the table (getImportedKeys) and of its child tables (getExportedKeys), one
	 * entry per key; the fields of a key over several columns are joined by commas in key order.
	 */
	public TabForeign[] getTableForeigns(String DBID,String schema, String tabName) {
		Connection con = getConn.getConnection(DBID);
		try {
			DatabaseMetaData dmd = con.getMetaData();
			ArrayList<TabForeign> lst = new ArrayList<TabForeign>();
			// Imported keys are added before exported keys, so the array lists this table's own
			// foreign keys first and then the keys in child tables that point at it.
			addForeigns(lst, dmd.getImportedKeys(null, schema, tabName));
			addForeigns(lst, dmd.getExportedKeys(null, schema, tabName));
			return lst.toArray(new TabForeign[lst.size()]);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			// The connection is handed back even when reading the metadata throws.
			getConn.closeConnection(con, getConn.getConnectionCfg(DBID));
		}
	}

	/**
	 * Indexed by the JDBC rule codes: importedKeyCascade 0, importedKeyRestrict 1,
	 * importedKeySetNull 2, importedKeyNoAction 3, importedKeySetDefault 4.
	 */
	private static final String[] FK_RULES = { "CASCADE", "RESTRICT", "SET NULL", "NO ACTION", "SET DEFAULT" };

	/**
	 * Groups result-set rows into keys: a row with KEY_SEQ above 1 extends the key built from the
	 * previous row, and any other row starts a new key. This relies on the rows of one key
	 * arriving together in KEY_SEQ order.
	 */
	private void addForeigns(ArrayList<TabForeign> lst, ResultSet rs) throws SQLException {
		try {
			TabForeign forei = null;
			while (rs.next()) {
				// Example: rows (KEY_SEQ 1, parent X, child A) then (KEY_SEQ 2, parent Y, child B)
				// give parent fields X,Y and child fields A,B. When no key has been started yet, a
				// row with KEY_SEQ above 1 falls through and starts one.
				if (rs.getInt("KEY_SEQ") > 1 && forei != null) {
					forei.setParentRefFields(forei.getParentRefFields() + "," + rs.getString("PKCOLUMN_NAME"));
					forei.setChildRefFields(forei.getChildRefFields() + "," + rs.getString("FKCOLUMN_NAME"));
					continue;
				}
				forei = new TabForeign();
				forei.setForeignName(rs.getString("FK_NAME"));
				forei.setParentTabName(rs.getString("PKTABLE_NAME"));
				forei.setChildTabName(rs.getString("FKTABLE_NAME"));
				forei.setParentRefFields(rs.getString("PKCOLUMN_NAME"));
				forei.setChildRefFields(rs.getString("FKCOLUMN_NAME"));
				int rule = rs.getInt("DELETE_RULE");
				// A code outside 0 to 4 is stored as its digits, e.g. 7 gives the text 7.
				forei.setDeleteRule(rule >= 0 && rule < FK_RULES.length ? FK_RULES[rule] : String.valueOf(rule));
				rule = rs.getInt("UPDATE_RULE");
				forei.setUpdateRule(rule >= 0 && rule < FK_RULES.length ? FK_RULES[rule] : String.valueOf(rule));
				lst.add(forei);
			}
		} finally {
			// Closes the result set passed in, even on error, so the caller must not read it
			// afterwards.
			rs.close();
		}
	}

	public TabIndex[] getTableIndexs(String DBID,String schema, String tabName) {
		//	通过JDBC接口getIndexInfo来获取索引信息
		Connection con = getConn.getConnection(DBID);
		try {
			DatabaseMetaData dmd = con.getMetaData();
			// unique=false also returns non-unique indexes, and approximate=true lets the driver
			// answer from values that may be approximate or out of date.
			ResultSet rs = dmd.getIndexInfo(null, schema, tabName, false, true);
			try {
			// Probing the labels first avoids reading an ASC_OR_DESC column that a driver may not
			// return, since that read would throw and abort the whole lookup.
			boolean existDir=false;
			ResultSetMetaData rsmd=rs.getMetaData();
			for(int i=1;i<=rsmd.getColumnCount();i++){
				if(rsmd.getColumnLabel(i).equals("ASC_OR_DESC")){
					existDir=true;
					break;
				}
			}
			ArrayList<TabIndex> lst = new ArrayList<TabIndex>();
			// One TabIndex per result row, that is per indexed column: an index over two columns
			// gives two entries with the same name, each with one column in colStr. Rows of type
			// tableIndexStatistic are kept as entries too.
			while (rs.next()) {
				TabIndex tabIndex = new TabIndex();
				tabIndex.setIndexQualifier(rs.getString("INDEX_QUALIFIER"));
				tabIndex.setIndexName(rs.getString("INDEX_NAME"));
				// A TYPE value other than the four known constants leaves indexKind as an empty
				// string.
				int i=rs.getInt("TYPE");
				String type="";
				if(i==DatabaseMetaData.tableIndexStatistic){
					type="tableIndexStatistic"; //	数据表统计
				}else if(i==DatabaseMetaData.tableIndexClustered){
					type="tableIndexClustered"; //	聚类索引
				}else if(i==DatabaseMetaData.tableIndexHashed){
					type="tableIndexHashed"; //	hash索引
				}else if(i==DatabaseMetaData.tableIndexOther){
					type="tableIndexOther"; //	其它类型索引
				}
				tabIndex.setIndexKind(type);
				tabIndex.setColStr(rs.getString("COLUMN_NAME"));
				// Without that column dirStr stays null.
				if(existDir)
				tabIndex.setDirStr(rs.getString("ASC_OR_DESC"));				
				lst.add(tabIndex);
			}
			TabIndex[] tabIndexs = new TabIndex[lst.size()];
			return lst.toArray(tabIndexs);
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
		finally {
			getConn.closeConnection(con, getConn.getConnectionCfg(DBID));
		}

	}

	public TabTrigger[] getTableTriggers(String DBID,String schema, String tabName) {
		// TODO Need to implements.
		return null;
	}

	/**
	 * Sets the key flag on each field whose name equals a primary-key column, ignoring case
	 * because getTableFields stores names upper-cased. A key column missing from flds is skipped.
	 * SQLException is rethrown as unchecked DBException, and the Access and Excel subclasses
	 * override this with an empty body.
	 */
	protected void getTablePrimaryKeys(DatabaseMetaData dmd,
			TabFieldDef[] flds, String schema, String tabName) {
		try {
			ResultSet rs = dmd.getPrimaryKeys(null, schema, tabName);
			try {
			while (rs.next()) {
				String keyName = rs.getString("COLUMN_NAME");
				for (int i = 0; i < flds.length; i++) {
					if (flds[i].getFieldName().equalsIgnoreCase(keyName)) {
						flds[i].setKeyField(true);
						break;
					}
				}
			}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/**
	 * Learns the columns without catalog queries: the table name first passes through
	 * doEntityNameBySqlKey of the object registered under DBTableOper, then SELECT * with WHERE
	 * 1<0, which can match no rows, is run and name, type, display size and scale are read from
	 * its result-set metadata. Example: schema S and table T give SELECT * FROM S.T WHERE 1<0, and
	 * with no schema it is SELECT * FROM T WHERE 1<0. Nullability, remarks and key flags are not
	 * set here.
	 */
	public TabFieldDef[] getTableFieldsBySql(String DBID,String schema, String tabName) {
		String sql = null;
		final String logicKey = "DBTableOper";
		DBTableOperImpl tabOper = (DBTableOperImpl) ObjFactory.getInstance()
				.getObjectByKey(logicKey);
		tabName = tabOper.doEntityNameBySqlKey(DBID,tabName);
		if (schema == null || "".equals(schema)) {
			sql = "SELECT * FROM " + tabName + " WHERE 1<0";
		} else {
			sql = "SELECT * FROM " + schema + "." + tabName + " WHERE 1<0";
		}
		PreParamStatement ppst = new PreParamStatement(sql, 0);
		Connection con = getConn.getConnection(DBID);
		try {
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, ppst, getConn
					.getConnectionCfg(DBID));
			ResultSetMetaData rsmd = rs.getMetaData();
			ArrayList<TabFieldDef> lst = new ArrayList<TabFieldDef>();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				TabFieldDef fldDef = new TabFieldDef();
				// Upper-cased so that these names match the form getTableFields produces.
				fldDef.setFieldName(rsmd.getColumnLabel(i).toUpperCase());
				fldDef.setLabelStr(fldDef.getFieldName());
				fldDef.setFieldType(rsmd.getColumnType(i));
				// Size is the column's display width in characters, so it can differ from the
				// COLUMN_SIZE that getTableFields reads.
				fldDef.setFieldSize(rsmd.getColumnDisplaySize(i));
				fldDef.setFieldScale(rsmd.getScale(i));
				fldDef.setFldTypeName(TabFieldDef.SQLType2Str(fldDef
						.getFieldType()));
				lst.add(fldDef);
			}
			rs.close();
			TabFieldDef[] flds = new TabFieldDef[lst.size()];
			flds = lst.toArray(flds);
			return flds;
		} catch (SQLException e) {
			throw new DBException(e);
		}finally {
			getConn.closeConnection(con, getConn.getConnectionCfg(DBID));
		}
	}

	/**
	 * Primary path for column definitions: it reads getColumns rows in the driver's order, then
	 * marks primary keys using the same metadata object. A SQLException from getMetaData or
	 * getColumns, or from reading the rows, switches to getTableFieldsBySql, which opens its own
	 * connection while this one is still held until the finally block runs.
	 */
	public TabFieldDef[] getTableFields(String DBID,String schema, String tabName) {
		Connection con = getConn.getConnection(DBID);
		try {
			DatabaseMetaData dmd = con.getMetaData();
			ResultSet rs = dmd.getColumns(null, schema, tabName, null);
			ArrayList<TabFieldDef> lst = new ArrayList<TabFieldDef>();
			/*
			 * rs.getXXX
			 * TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME
			 * ,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE
			 * ,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,
			 * CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE
			 */
			ResultSetMetaData rsmd = rs.getMetaData();
			// Drivers may label length and scale as LENGTH and SCALE instead of COLUMN_SIZE and
			// DECIMAL_DIGITS, so the labels are resolved once before the loop.
			String fldLenCol=getFieldLenColLabel(rsmd);
			String fldScaleCol=getFieldScaleColLabel(rsmd);
			while (rs.next()) {
				TabFieldDef fldDef = new TabFieldDef();
				fldDef.setFieldName(rs.getString("COLUMN_NAME").toUpperCase());
				fldDef.setLabelStr(fldDef.getFieldName());
				fldDef.setFieldType(rs.getInt("DATA_TYPE"));
				fldDef.setFieldSize(rs.getInt(fldLenCol));
				fldDef.setFieldScale(rs.getInt(fldScaleCol));
				// Only the exact string YES counts as nullable; NO, an empty string for unknown,
				// or null all give false.
				fldDef.setNullable("YES".equals(rs.getString("IS_NULLABLE")));
				String remark = rs.getString("REMARKS");
				// A non-empty column remark replaces the upper-cased name as the label.
				if (remark != null && !"".equals(remark))
				fldDef.setLabelStr(remark);
				fldDef.setFldTypeName(TabFieldDef.SQLType2Str(fldDef
						.getFieldType()));
				lst.add(fldDef);
			}
			rs.close();
			// When getColumns finds no rows the result is null rather than an empty array, and no
			// fallback query is tried.
			if (lst.size() == 0) {
				return null;
			}
			TabFieldDef[] flds = new TabFieldDef[lst.size()];
			flds = lst.toArray(flds);
			// Keys are marked only after the array exists because getTablePrimaryKeys matches
			// against it. Its failures arrive as DBException, which is unchecked and so not a
			// SQLException, so they escape instead of reaching the fallback below.
			getTablePrimaryKeys(dmd, flds, schema, tabName);

			return flds;
		} catch (SQLException e) {
			return getTableFieldsBySql(DBID,schema, tabName);
		}finally {
			getConn.closeConnection(con, getConn.getConnectionCfg(DBID));
		}
	}

	/**
	 * With null arrays, both schema and table name fall back to the % pattern, so every table in
	 * every schema is listed.
	 */
	public TabSimpleInfo[] getTables(String DBID) {
		return getTables(DBID,null, null);
	}

	public String getChildTableForeignDDL(String DBID,String schema,
			String tabName) {
		return null;
	}

	public String getTableForeignDDL(String DBID,String schema, String tabName) {
		return null;
	}

	public String getTableIndexDDL(String DBID,String schema, String tabName) {
		return null;
	}

	/**
	 * Answers true for any name without querying the database, and isAView below always answers
	 * false.
	 */
	public boolean isATable(String DBID,String schema, String tabName) {
		return true;
	}

	public boolean isAView(String DBID,String schema, String tabName) {
		return false;
	}

	public String getViewDDL(String DBID,String schema, String tabName) {
		return null;
	}
	
	/**
	 * Drivers may label the schema column TABLE_OWNER instead of TABLE_SCHEM. Labels are compared
	 * upper-cased, and TABLE_OWNER is the default whenever TABLE_SCHEM is absent. The length and
	 * scale helpers below use the same pattern with their own pair of labels.
	 */
	private String getSchemaColLabel(ResultSetMetaData rsmd) throws SQLException{
		String schemaCol = "TABLE_SCHEM";
		boolean found = false;
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			if (rsmd.getColumnLabel(i).toUpperCase().equals(schemaCol)) {
				found = true;
				break;
			}
		}
		if (!found) {
			schemaCol = "TABLE_OWNER";
		}
		return schemaCol;
	}
	private String getFieldLenColLabel(ResultSetMetaData rsmd) throws SQLException{
		String schemaCol = "COLUMN_SIZE";
		boolean found = false;
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			if (rsmd.getColumnLabel(i).toUpperCase().equals(schemaCol)) {
				found = true;
				break;
			}
		}
		if (!found) {
			schemaCol = "LENGTH";
		}
		return schemaCol;
	}
	
	private String getFieldScaleColLabel(ResultSetMetaData rsmd) throws SQLException{
		String schemaCol = "DECIMAL_DIGITS";
		boolean found = false;
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			if (rsmd.getColumnLabel(i).toUpperCase().equals(schemaCol)) {
				found = true;
				break;
			}
		}
		if (!found) {
			schemaCol = "SCALE";
		}
		return schemaCol;
	}

	public String[] getSchemas(String DBID,boolean filterHasTable, String[] tabPatternArr) {
		Connection con = getConn.getConnection(DBID);
		try {
			DatabaseMetaData dmd = con.getMetaData();
			// A database without schema support gets the single marker entry DB_NOT_SUPPORT_SCHEMA
			// instead of an empty array, so callers can tell the two cases apart.
			if (dmd.supportsSchemasInTableDefinitions()) {
				ResultSet rs = dmd.getSchemas();
				String schemaCol = getSchemaColLabel(rs.getMetaData());
				ArrayList<String> lst = new ArrayList<String>(10);
				while (rs.next()) {
					lst.add(rs.getString(schemaCol).trim());
				}
				rs.close();
				return lst.toArray(new String[lst.size()]);
			} else {
				return new String[] { "DB_NOT_SUPPORT_SCHEMA" };
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}finally {
			getConn.closeConnection(con, getConn.getConnectionCfg(DBID));
		}
	}

	/**
	 * Only the first element of each array is used. A missing, null or empty value becomes the %
	 * wildcard, so the lookup is never limited to one exact name unless one is given. types stays
	 * null, which asks the driver for every table type.
	 */
	public TabSimpleInfo[] getTables(String DBID,String[] schemaArr,
			String[] tabPatternArr) {
		Connection con = getConn.getConnection(DBID);
		try {
			DatabaseMetaData dmd = con.getMetaData();
			String[] types = null;
			String schema = null;
			String tabPattern = null;
			if (schemaArr != null && schemaArr.length > 0) {
				schema = schemaArr[0];
			}
			if (tabPatternArr != null && tabPatternArr.length > 0) {
				tabPattern = tabPatternArr[0];
			}
			if (schema == null || "".equals(schema)) {
				schema = "%";
			}
			if (tabPattern == null || "".equals(tabPattern)) {
				tabPattern = "%";
			}
			ArrayList<TabSimpleInfo> lst = new ArrayList<TabSimpleInfo>();
			// Without schema support the schema is passed as null, which tells the driver not to
			// narrow by schema at all, instead of passing %.
			if (!dmd.supportsSchemasInTableDefinitions()) {
				schema = null;
			}
			ResultSet rs = dmd.getTables(null, schema, tabPattern, types);
			String schemaCol = getSchemaColLabel(rs.getMetaData());
			try {
				while (rs.next()) {
					String retSchema = rs.getString(schemaCol);
					String tableName = rs.getString("TABLE_NAME");
					String tableType = rs.getString("TABLE_TYPE");
					TabSimpleInfo info = new TabSimpleInfo();
					info.setSchemaName(retSchema);
					info.setTabName(tableName);
					info.setType(tableType);
					info.setRemark(rs.getString("REMARKS"));
					lst.add(info);
				}
			} finally {
				rs.close();
			}
			TabSimpleInfo[] tabInfos = new TabSimpleInfo[lst.size()];
			return lst.toArray(tabInfos);
		} catch (SQLException e) {
			throw new DBException(e);
		}finally {
			getConn.closeConnection(con, getConn.getConnectionCfg(DBID));
		}
	}

	public void fillTableInfo(DBTableInfor dbi, String schema, String tabName) {

	}

	/**
	 * Linear search using equals that returns the first matching position, or -1 when absent. A
	 * null array, or a null element met before the match, throws NullPointerException.
	 */
	protected int indexOfArray(String[] strs, String str) {
		for (int i = 0; i < strs.length; i++) {
			if (strs[i].equals(str))
				return i;
		}
		return -1;
	}

	public String getProcOrFuncDDL(String DBID,String schema,
			String procOrFuncName, boolean isProc) {
		return null;
	}

	/**
	 * Follows the same first-element and % rules as getTables but over getProcedures. Every row is
	 * marked as a stored procedure, since PROCEDURE_TYPE is not read.
	 */
	public StoreProcOrFunc[] getStoreProcs(String DBID,String[] schemaArr,
			String[] procPatternArr) {
		Connection con = getConn.getConnection(DBID);
		try {
			DatabaseMetaData dmd = con.getMetaData();

			String schema = null;
			String procPattern = null;
			if (schemaArr != null && schemaArr.length > 0) {
				schema = schemaArr[0];
			}
			if (procPatternArr != null && procPatternArr.length > 0) {
				procPattern = procPatternArr[0];
			}
			if (schema == null || "".equals(schema)) {
				schema = "%";
			}
			if (procPattern == null || "".equals(procPattern)) {
				procPattern = "%";
			}
			ArrayList<StoreProcOrFunc> lst = new ArrayList<StoreProcOrFunc>();
			if (!dmd.supportsSchemasInTableDefinitions()) {
				schema = null;
			}
			ResultSet rs = dmd.getProcedures(null, schema, procPattern);
			try {
				while (rs.next()) {
					String retSchema = rs.getString("PROCEDURE_SCHEM");
					String procName = rs.getString("PROCEDURE_NAME");
					StoreProcOrFunc info = new StoreProcOrFunc();
					info.setStoreProc(true);
					info.setSchemaName(retSchema);
					info.setProcFuncName(procName);
					info.setRemark(rs.getString("REMARKS"));
					lst.add(info);
				}
			} finally {
				rs.close();
			}
			StoreProcOrFunc[] procs = new StoreProcOrFunc[lst.size()];
			return lst.toArray(procs);
		} catch (SQLException e) {
			throw new DBException(e);
		}finally {
			getConn.closeConnection(con, getConn.getConnectionCfg(DBID));
		}
	}

	public StoreProcOrFunc[] getFunctions(String DBID,String[] schemaArr,
			String[] funcPatternArr) {
		// TODO Need to implements.
		return null;
	}

	/**
	 * Collects tables, then procedures, then functions, then sequences into one array in that
	 * order, passing the same schema and name patterns to each lookup. Tables and procedures must
	 * come back as non-null arrays because they are iterated without a check. Functions and
	 * sequences may be null and are then skipped, and this class returns null for both.
	 */
	public DBObject[] getDBObjects(String DBID,String[] schemaArr,
			String[] objPatternArr) {
		ArrayList<DBObject> objList = new ArrayList<DBObject>();
		TabSimpleInfo[] tabs = getTables(DBID,schemaArr, objPatternArr);
		for (TabSimpleInfo ti : tabs) {
			objList.add(ti);
		}
		StoreProcOrFunc[] spFncs = getStoreProcs(DBID,schemaArr, objPatternArr);
		for (StoreProcOrFunc spFn : spFncs) {
			objList.add(spFn);
		}
		spFncs = getFunctions(DBID,schemaArr, objPatternArr);
		if (spFncs != null) {
			for (StoreProcOrFunc spFn : spFncs) {
				objList.add(spFn);
			}
		}
		DBSequence[] seqs = getSequences(DBID,schemaArr);
		if (seqs != null) {
			for (DBSequence seq : seqs) {
				objList.add(seq);
			}
		}
		DBObject[] procs = new DBObject[objList.size()];
		return objList.toArray(procs);
	}

	public DBSequence[] getSequences(String DBID,String[] schemaArr) {
		// TODO Need to implements.
		return null;
	}

	public String getSequenceDDL(String DBID,String schema, String seqName) {
		// TODO Need to implements.
		return null;
	}

}
