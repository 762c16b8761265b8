/*
 * Builds table definitions and replace-data configurations from the metadata tables
 * PF_OBJ_REPLACE, PF_OBJ_TABLE, PF_OBJ_FIELD and PF_OBJ_TABLEREL in one or more databases, and
 * stores them in the inherited pool under defPoolKey(db, name). A full reload runs the base
 * reload, then for each database id loads replace-data rows before table rows, then calls
 * genChildTabs. Parsing a table opens its own connection to read that table's field rows and
 * parent-relation rows, and every connection is closed in a finally block. Nothing is read from a
 * database unless loadCfgFromDB has been set true.
 */
package com.syvalor.dboperate.dbtable.define;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.dboperate.dbtable.field.TabFieldDefCalc;
import com.syvalor.dboperate.dbtable.field.TabFieldDefDep;
import com.syvalor.dboperate.dbtable.field.TabFieldDefFormat;
import com.syvalor.dboperate.dbtable.field.TabFieldDefRep;
import com.syvalor.dboperate.dbtable.field.TabFieldDefTree;
import com.syvalor.dboperate.dbtable.replacedata.RDCfg;
import com.syvalor.dboperate.dbtable.replacedata.RDConstCfg;
import com.syvalor.dboperate.dbtable.replacedata.RDDynamicCfg;
import com.syvalor.dboperate.dbtable.replacedata.RDPreSQLCfg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.RowSet;

/**
 * 数据库方式配置DBTableInfor类
 */
public class DBTableDefineCfg extends AbstractTableDefineCfg {
	/**
	 * Database ids read in array order by reloadConfig; each one qualifies the metadata table
	 * names through getFullName and selects the connection through getConn.
	 */
	private String[] dbIds;// 从数据库加载配置数据的DB的Id
	/**
	 * False by default, so both reloadConfig methods skip database loading until
	 * setLoadCfgFromDB(true) is called.
	 */
	private boolean loadCfgFromDB = false;// 是否有从数据库加载的定义数据

	public DBTableDefineCfg(GetConnection getConn) {
		super(getConn);
		String dftId = null;
		// Any exception from getDftDBID is swallowed; with no default id, dbIds is empty and a
		// full reload loads nothing from a database.
		try {
			dftId = this.getConn.getDftDBID();
		} catch (Exception e) {
		}
		if (dftId != null) {
			dbIds = new String[]{dftId};
		} else {
			dbIds = new String[0];
		}
	}

	/**
	 * Takes a comma-separated id list, e.g. "a,b" gives {"a","b"}; parts are not trimmed, so "a,
	 * b" gives " b", and a null argument throws NullPointerException.
	 */
	DBTableDefineCfg(GetConnection getConn, String dbIds) {
		super(getConn);
		this.dbIds = dbIds.split(",");
	}

	@Override
	public synchronized void reloadConfig() {
		super.reloadConfig();
		// The first database whose loading throws SQLException stops the loop as a DBException,
		// and genChildTabs then does not run.
		if (loadCfgFromDB) {
			for (int i = 0; i < dbIds.length; i++) {
				try {
					loadDataFromDB(dbIds[i]);
				} catch (SQLException e) {
					throw new DBException(e);
				}
			}
			genChildTabs();
		}
	}

	@Override
	public synchronized void reloadConfig(String dbId, String tabName) {
		if (loadCfgFromDB) {
			StringBuilder sql = new StringBuilder("SELECT * FROM ").append(
					getFullName(dbId, "PF_OBJ_TABLE"))
					.append(" WHERE TABNAME=? ORDER BY XSXH");
			PreParamStatement ppst = new PreParamStatement(sql.toString(), 1);
			ppst.setTypeAndData(1, Types.VARCHAR, tabName);
			ConnectionCfg connCfg = getConn.getConnectionCfg(dbId);
			Connection conn = getConn.getConnection(dbId);
			try {
				RowSet rs = DBOperImpl.executeAllPreQuery(conn, ppst, connCfg);
				if (rs.next()) {
					String id = defPoolKey(dbId, rs.getString("TABNAME"));
					DBTableInfor tabInfo = parseTable(dbId, rs);
					putDefToPool(id, tabInfo);
				}
			} catch (SQLException e) {
				throw new DBException(e);
			} finally {
				getConn.closeConnection(conn, connCfg);
			}
		}
	}

	/**
	 * Chooses the RDCfg subtype from REPTYPE: "preSql", "const" or "dynamic"; any other value,
	 * including null, throws.
	 */
	private RDCfg parseReplaceDataCfg(RowSet rs) throws SQLException {
		String type = rs.getString("REPTYPE");
		String rdName = rs.getString("REPNAME");
		RDCfg rdCfg = null;
		if ("preSql".equals(type)) {
			rdCfg = new RDPreSQLCfg();
			RDPreSQLCfg rdTmp = (RDPreSQLCfg) rdCfg;
			// PARAMTYPES is required only when PARAMCNT is above zero; the number of
			// comma-separated types is not compared with PARAMCNT here.
			rdTmp.setParamCnt(rs.getInt("PARAMCNT"));
			if (rdTmp.getParamCnt() > 0) {
				String paramType = rs.getString("PARAMTYPES");
				if (paramType == null) {
					throw new RuntimeException(new StringBuilder(
							"ReplaceData(").append(rdName)
							.append(")必须有params信息").toString());
				}
				String[] paramStrTypes = paramType.split(",");
				int[] paramTypes = new int[paramStrTypes.length];
				for (int i = 0; i < paramStrTypes.length; i++) {
					paramTypes[i] = TabFieldDef.str2SQLType(paramStrTypes[i]);
				}
				rdTmp.setParamType(paramTypes);
			}
			rdTmp.setPreSql(rs.getString("SELSQL"));
		} else if ("const".equals(type)) {
			String content = rs.getString("CONTENT");
			// CONTENT holds comma-separated key:value pairs, e.g. "1:Yes,0:No" maps 1 to Yes and 0
			// to No; the split is at the first colon, so a value may itself contain colons, while
			// an item with no colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
			String[] items = content.split(",");
			rdCfg = new RDConstCfg(items.length);
			RDConstCfg rdTmp = (RDConstCfg) rdCfg;
			for (int i = 0; i < items.length; i++) {
				int index = items[i].indexOf(':');
				rdTmp.getRd().put(items[i].substring(0, index),
						items[i].substring(index + 1));
			}
		} else if ("dynamic".equals(type)) {
			rdCfg = new RDDynamicCfg();
			RDDynamicCfg rdTmp = (RDDynamicCfg) rdCfg;
			String paramType = rs.getString("PARAMTYPES");
			if (paramType == null) {
				throw new RuntimeException(new StringBuilder("ReplaceData(")
						.append(rdName).append(")必须有params信息").toString());
			}
			// Unlike preSql, a dynamic entry takes PARAMTYPES as one single type, not as a list.
			rdTmp.setSqlType(TabFieldDef.str2SQLType(paramType));
			rdTmp.setPreSql(rs.getString("SELSQL"));
		} else {
			throw new RuntimeException(new StringBuilder("不支持的ReplaceData Type:")
					.append(type).toString());
		}
		return rdCfg;
	}

	/**
	 * Applied to every field kind: an empty DATATYPE keeps the current type, an empty label falls
	 * back to the field name, and a null VISIBLE keeps the current visibility.
	 */
	private void setFieldCommonValue(RowSet fldRs, TabFieldDef fldDef)
			throws SQLException {
		String tmp = fldRs.getString("DATATYPE");
		if (tmp != null && !"".equals(tmp)) {
			fldDef.setFieldType(TabFieldDef.str2SQLType(tmp));
		}
		fldDef.setFieldSize(fldRs.getInt("FLDSIZE"));
		fldDef.setFieldScale(fldRs.getInt("FLDSCALE"));
		tmp = fldRs.getString("FLDLABEL");
		if (tmp != null && !"".equals(tmp)) {
			fldDef.setLabelStr(tmp);
		} else {
			fldDef.setLabelStr(fldDef.getFieldName());
		}
		if (fldRs.getObject("VISIBLE") != null) {
			fldDef.setVisible(fldRs.getInt("VISIBLE") == 1);// 1表示显示，0表示不显示
		}
	}

	/**
	 * Each empty or null column leaves the matching format setting unchanged.
	 */
	private void setFieldFormatValue(RowSet fldRs, TabFieldDefFormat fldDef)
			throws SQLException {
		String tmp = fldRs.getString("FLD1");
		if (tmp != null && !"".equals(tmp)) {
			fldDef.setFormatStr(tmp);
		}
		tmp = fldRs.getString("FLD2");
		if (tmp != null && !"".equals(tmp)) {
			fldDef.setFcls(tmp);
		}
		tmp = fldRs.getString("FLD3");
		if (tmp != null && !"".equals(tmp)) {
			fldDef.setFmthd(tmp);
		}
	}

	private void setFieldReplaceValue(RowSet fldRs, TabFieldDefRep repDef,
			String db) throws SQLException {
		// FLD1 is either a bare name or a call form; for "CODES(a,b)" repName is "CODES", repStr
		// becomes "a,b" and one comma gives paramCnt 2. The last character is dropped as the
		// closing parenthesis without checking it, "CODES()" counts as one parameter, and a bare
		// name is not trimmed.
		String repStr = fldRs.getString("FLD1");
		int itmp = repStr.indexOf("(");
		String repName;
		int paramCnt = 0;
		if (itmp != -1) {
			repName = repStr.substring(0, itmp).trim();
			repStr = repStr.substring(itmp + 1, repStr.length() - 1);
			for (int i = 0; i < repStr.length(); i++) {
				if (repStr.charAt(i) == ',')
					paramCnt++;
			}
			paramCnt++;
		} else {
			repName = repStr;
		}
		// The key is defPoolKey(db, name). ReplaceData rows are
		// loaded before table rows, so every reference must name one already in the pool.
		RDCfg rdCfg = (RDCfg) dbObjPool.getObject(defPoolKey(db, repName));
		if (rdCfg == null) {
			throw new RuntimeException(new StringBuilder("没有发现ReplaceData定义：")
					.append(repName).append(";ReplaceData定义必须在引用之前")
					.toString());
		}
		// A preSql entry with parameters gets a per-field object built from this field's argument
		// text, while a parameterless one shares the pooled configuration itself.
		if (rdCfg instanceof RDPreSQLCfg) {
			RDPreSQLCfg rdTmp = (RDPreSQLCfg) rdCfg;
			if (rdTmp.getParamCnt() != paramCnt) {
				throw new RuntimeException(new StringBuilder("参数数目不一致：定义了")
						.append(rdTmp.getParamCnt()).append(";传入了")
						.append(paramCnt).toString());
			}
			if (rdTmp.getParamCnt() > 0) {
				RDPreSQLCfg.RDPreSQLCfgParam rdParam = rdTmp.parseParamRDCfg(repStr);
				repDef.setRdCfg(rdParam);
			} else {
				repDef.setRdCfg(rdTmp);
			}
		} else if (rdCfg instanceof RDConstCfg) {
			RDConstCfg rdTmp = (RDConstCfg) rdCfg;
			repDef.setRdCfg(rdTmp);
		} else if (rdCfg instanceof RDDynamicCfg) {
			RDDynamicCfg rdTmp = (RDDynamicCfg) rdCfg;
			repDef.setRdCfg(rdTmp);
		} else {
			throw new RuntimeException(new StringBuilder("暂不支持的ReplaceData类")
					.append(rdCfg.getClass().getName()).toString());
		}
		// Any non-null FLD2, even an empty one, turns on tree display for the replace field.
		String treeKind = fldRs.getString("FLD2");
		if (treeKind != null) {// 替代字段用作树型处理
			repDef.setViewTree(true);
			repDef.setKind(treeKind);
			repDef.setParameter(fldRs.getString("FLD3"));
		}
	}

	/**
	 * For kinds other than calculate, the field must already be in fieldList, either read from the
	 * database or added by parseTable; calculated fields are created and appended here.
	 * transTabField may return a different object for the kind, in which case the list entry is
	 * swapped so later lookups see the subtype.
	 */
	private void setFieldValue(List<TabFieldDef> fieldList, RowSet fldRs,
			String db) throws SQLException {
		String fieldName = fldRs.getString("FLDNAME");
		String fieldType = fldRs.getString("FLDKIND");
		TabFieldDef fldDef = null;
		if (fieldType == null || "".equals(fieldType))
			fieldType = "regular";
		if (fieldType.equals("calculate")) {
			fldDef = parseField(fldRs);
			fieldList.add(fldDef);
		} else {
			fldDef = getFldDefFromList(fieldList, fieldName);
		}
		// Reached when a non-calculated row names a field that is not in the list.
		if (fldDef == null) {
			throw new RuntimeException(new StringBuilder("未发现字段：")
					.append(fieldName).toString());
		}
		TabFieldDef fldDefOld = fldDef;
		fldDef = TabFieldDef.transTabField(fldDefOld, fieldType);
		if (fldDef != fldDefOld) {
			replaceFieldDef(fieldList, fieldName, fldDef);
		}
		setFieldCommonValue(fldRs, fldDef);

		// Regular fields need only the common values set above.
		if (fieldType.equals("regular")) {
		} else if (fieldType.equals("format")) {
			setFieldFormatValue(fldRs, (TabFieldDefFormat) fldDef);
		} else if (fieldType.equals("replace")) {
			setFieldReplaceValue(fldRs, (TabFieldDefRep) fldDef, db);
		} else if (fieldType.equals("calculate")) {
			TabFieldDefCalc calcDef = (TabFieldDefCalc) fldDef;
			calcDef.setCls(fldRs.getString("FLD1"));
			calcDef.setMthd(fldRs.getString("FLD2"));
		} else if (fieldType.equals("tree")) {
			TabFieldDefTree treeDef = (TabFieldDefTree) fldDef;
			treeDef.setRelatedField(fldRs.getString("FLD1"));
			treeDef.setKind(fldRs.getString("FLD2"));
			treeDef.setParameter(fldRs.getString("FLD3"));
		} else if (fieldType.equals("depend")) {
			TabFieldDefDep depDef = (TabFieldDefDep) fldDef;
			depDef.setDependedField(fldRs.getString("FLD1"));
			depDef.setCls(fldRs.getString("FLD2"));
			depDef.setMthd(fldRs.getString("FLD3"));
		} else {
			throw new RuntimeException(new StringBuilder("Field:")
					.append(fieldName).append("不支持的FieldType:")
					.append(fieldType).toString());
		}
	}

	/**
	 * Creates an empty field of the row's kind (regular when FLDKIND is blank) with its name
	 * upper-cased; a null or empty FLDNAME throws.
	 */
	private TabFieldDef parseField(RowSet fldRs) throws SQLException {
		String fieldName = fldRs.getString("FLDNAME");
		String fieldType = fldRs.getString("FLDKIND");
		if (fieldType == null || "".equals(fieldType)) {
			fieldType = "regular";
		}
		if (fieldName != null && !"".equals(fieldName)) {
		} else {
			throw new RuntimeException("字段名不能空");
		}
		TabFieldDef fldDef = TabFieldDef.newInstance(fieldType);
		fldDef.setFieldName(fieldName.toUpperCase());
		return fldDef;
	}

	private DBTableInfor.PTabRefInfo parsePTabRef(RowSet pTabRs) throws SQLException {
		DBTableInfor.PTabRefInfo ptab = new DBTableInfor.PTabRefInfo();
		ptab.setPTableName(pTabRs.getString("PTAB"));
		// CFLDS is a comma-separated list of child columns; a null value throws
		// NullPointerException.
		ptab.setChildRefFields(pTabRs.getString("CFLDS").split(","));
		return ptab;
	}

	/**
	 * 根据表定义记录及其字段、父表关系记录构造DBTableInfor
	 */
	private DBTableInfor parseTable(String dbId, RowSet rs) throws SQLException {
		// ISTAB other than 1 gives a virtual table; otherwise FROMDB decides whether columns come
		// from the real table or from field rows alone.
		String tabName = rs.getString("TABNAME");
		int isTab = rs.getInt("ISTAB");

		String fldSql = new StringBuilder("SELECT * FROM ").append(
				getFullName(dbId, "PF_OBJ_FIELD"))
				.append(" WHERE TABNAME=? ORDER BY XSXH").toString();
		PreParamStatement ppst = new PreParamStatement(fldSql, 1);
		ppst.setTypeAndData(1, Types.VARCHAR, tabName);
		ConnectionCfg connCfg = getConn.getConnectionCfg(dbId);
		Connection conn = getConn.getConnection(dbId);
		try {
			RowSet fldRs = DBOperImpl.executeAllPreQuery(conn, ppst, connCfg);

			DBTableInfor tabInfo = null;
			if (isTab != 1) {
				String sql = rs.getString("SELSQL");
				if (sql == null || "".equals(sql)) {
					throw new RuntimeException("配置虚表时，必须设置sql语句且不能为空");
				} else {
					// The column layout comes from wrapping the query so it returns no rows, e.g.
					// "SELECT A,B FROM X" becomes "SELECT * FROM (SELECT A,B FROM X) AS T WHERE
					// 1<0".
					tabInfo = createTabInforBySql(dbId, tabName,
							new StringBuilder("SELECT * FROM (").append(sql)
									.append(") AS T WHERE 1<0").toString());
					tabInfo.setSql(sql);
					tabInfo.setVirtual(true);
					while (fldRs.next()) {
						setFieldValue(tabInfo.getFieldDefs(), fldRs, dbId);
					}
				}
			} else {
				if (rs.getInt("FROMDB") == 1) {
					// Columns are read from the actual table, so field rows only refine existing
					// fields or add calculated ones.
					tabInfo = createTabInfor(dbId, tabName);
					while (fldRs.next()) {
						setFieldValue(tabInfo.getFieldDefs(), fldRs, dbId);
					}
				} else {
					// Fields come only from the rows: duplicate names throw, and non-calculated
					// fields are added before setFieldValue so it can find them; calculated fields
					// are skipped here because setFieldValue appends them itself.
					tabInfo = new DBTableInfor();
					tabInfo.setDb(dbId);
					tabInfo.setTableName(tabName);
					tabInfo.setTableLabel(tabName);
					tabInfo.setFieldDefs(new ArrayList<TabFieldDef>());
					while (fldRs.next()) {
						TabFieldDef fldDef = parseField(fldRs);
						if (tabInfo.getFieldDef(fldDef.getFieldName()) != null) {
							throw new RuntimeException(
									new StringBuilder("存在重复字段定义：")
											.append(fldDef.getFieldName())
											.toString());
						}
						if (!"calculate".equals(fldRs.getString("FLDKIND"))) {
							tabInfo.getFieldDefs().add(fldDef);
						}
						setFieldValue(tabInfo.getFieldDefs(), fldRs, dbId);
					}
				}
			}
			String tmp = rs.getString("TABLABEL");
			if (tmp != null && !"".equals(tmp)) {
				tabInfo.setTableLabel(tmp);
			}
			tmp = rs.getString("KEYFLDS");
			if (tmp != null && !"".equals(tmp)) {
				tabInfo.setKeyFields(tmp.split(","));
			}
			if (rs.getObject("KEYGEN") != null) {
				tabInfo.setKeyGen(rs.getInt("KEYGEN"));
			}
			tabInfo.setKeyGenParam(rs.getString("KEYPARAM"));
			String listStr = rs.getString("LISTFLDS");
			if (listStr != null) {
				tabInfo.setListFields(listStr.split(","));
			}

			String pTabSql = new StringBuilder("SELECT * FROM ").append(
					getFullName(dbId, "PF_OBJ_TABLEREL")).append(" WHERE CTAB=?")
					.toString();
			// The statement is reused with only its SQL swapped, so parameter 1 still holds
			// tabName for the CTAB condition.
			ppst.setPreSql(pTabSql);
			RowSet pTabRs = DBOperImpl.executeAllPreQuery(conn, ppst, connCfg);
			// The reference list is created only when at least one relation row exists, and
			// beforeFirst rewinds because this check consumed the first row.
			if (pTabRs.next()) {
				tabInfo.setPtabRefs(new ArrayList<DBTableInfor.PTabRefInfo>(4));
			}
			pTabRs.beforeFirst();
			while (pTabRs.next()) {
				DBTableInfor.PTabRefInfo ptabInfo = parsePTabRef(pTabRs);
				tabInfo.getPtabRefs().add(ptabInfo);
			}
			return tabInfo;
		} finally {
			getConn.closeConnection(conn, connCfg);
		}
	}

	/**
	 * Replace-data rows must be pooled before any table is parsed, since setFieldReplaceValue
	 * resolves references from the pool; an id already present in the pool throws in both loops.
	 */
	private void loadDataFromDB(String dbId) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(
				getFullName(dbId, "PF_OBJ_REPLACE")).append(" ORDER BY XSXH");
		PreParamStatement ppst = new PreParamStatement(sql.toString(), 0);
		ConnectionCfg connCfg = getConn.getConnectionCfg(dbId);
		Connection conn = getConn.getConnection(dbId);
		try {
			RowSet rs = DBOperImpl.executeAllPreQuery(conn, ppst, connCfg);
			while (rs.next()) {
				String rdName = rs.getString("REPNAME");
				String id = defPoolKey(dbId, rdName);
				if (dbObjPool.getObject(id) != null) {
					throw new RuntimeException(new StringBuilder("替换数据类：").append(
							id).append("已经存在！").toString());
				}
				RDCfg rd = parseReplaceDataCfg(rs);
				rd.setDb(dbId);
				putDefToPool(id, rd);
			}

			sql = new StringBuilder("SELECT * FROM ").append(
					getFullName(dbId, "PF_OBJ_TABLE")).append(" ORDER BY XSXH");
			// The same parameterless statement is reused for the table query.
			ppst.setPreSql(sql.toString());

			rs = DBOperImpl.executeAllPreQuery(conn, ppst, connCfg);
			while (rs.next()) {
				String id = defPoolKey(dbId, rs.getString("TABNAME"));
				if (dbObjPool.getObject(id) != null) {
					throw new RuntimeException(new StringBuilder("表定义数据：")
							.append(id).append("已经存在！").toString());
				}
				DBTableInfor tabInfo = parseTable(dbId, rs);
				putDefToPool(id, tabInfo);
			}
		} finally {
			getConn.closeConnection(conn, connCfg);
		}
	}

	/**
	 * Reports whether the reload methods read definitions from the configured databases.
	 */
	public boolean isLoadCfgFromDB() {
		return loadCfgFromDB;
	}

	public void setLoadCfgFromDB(boolean loadCfgFromDB) {
		this.loadCfgFromDB = loadCfgFromDB;
	}

}
