/*
 * Reads DB2 system catalog tables (SYSIBM and SYSCAT views) to describe tables, views, columns,
 * keys, indexes, triggers, routines and sequences, and rebuilds CREATE/ALTER DDL text from those
 * rows. Every public method follows the same pattern: it looks up the ConnectionCfg and a
 * Connection for the DBID from the inherited getConn, runs one or more catalog queries through
 * DBOperImpl, and returns the connection through getConn.closeConnection in a finally block.
 * Catalog SQL is assembled by string concatenation, with caller-supplied names passed through
 * escapeQuotes or quoteIdentifier first. SQLExceptions are rethrown wrapped in DBException. Some
 * listing methods first try the generic superclass implementation and fall back to catalog queries
 * when it declines or fails.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.define.DBTableInfor;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import javax.sql.RowSet;

public class DB2TabInfoDBLoader extends GeneralTabInfoDBLoader {

	public DB2TabInfoDBLoader(GetConnection getConn) {
		super(getConn);
	}

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL string literal, e.g.
	 * O'NEIL becomes O''NEIL; null passes through unchanged.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Wraps a name in double quotes and doubles any embedded double quote, so the name is used
	 * exactly as given, e.g. MY"T becomes "MY""T".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * 
	 * @param type T:表,V:视图
	 */
	private boolean checkTableType(String DBID,String schema,String tabName,String type){
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			tabName = tabName.toUpperCase();
			schema = schema.toUpperCase();
			String sql = "SELECT TYPE FROM SYSIBM.SYSTABLES WHERE CREATOR='"
					+ escapeQuotes(schema) + "' AND NAME='" + escapeQuotes(tabName) + "'";
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			if (!rs.next())
				return false;
			return type.equals(rs.getString(1));
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con, connCfg);
		}
	}
	
	/**
	 * Treats only a SYSTABLES TYPE of exactly "T" as a table, by delegating to checkTableType.
	 */
	@Override
	public boolean isATable(String DBID,String schema,
			String tabName) {
		return checkTableType(DBID,schema, tabName, "T");
	}

	/**
	 * Treats only a SYSTABLES TYPE of exactly "V" as a view, by delegating to checkTableType.
	 */
	@Override
	public boolean isAView(String DBID,String schema,
			String tabName) {
		return checkTableType(DBID,schema,tabName, "V");
	}	

	/**
	 * Lists SYSTABLES rows, aliasing the catalog columns to the names the row mapping below reads.
	 * strCondition is inserted after WHERE exactly as given, so callers must already have escaped
	 * any literals in it. A null or empty condition lists every row. Results are ordered by type,
	 * then schema, then name.
	 */
	private TabSimpleInfo[] getTablesBySql(String DBID,String strCondition) {
		String sql = "SELECT CREATOR TABLE_SCHEM,NAME TABLE_NAME,REMARKS,TYPE TABLE_TYPE FROM SYSIBM.SYSTABLES ";
		if (strCondition != null && !"".equals(strCondition)) {
			sql += "WHERE " + strCondition;
		}
		sql += " ORDER BY TABLE_TYPE,TABLE_SCHEM,TABLE_NAME";
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			ArrayList<TabSimpleInfo> lst = new ArrayList<TabSimpleInfo>();
			while (rs.next()) {
				TabSimpleInfo info = new TabSimpleInfo();
				info.setSchemaName(rs.getString("TABLE_SCHEM"));
				info.setTabName(rs.getString("TABLE_NAME"));
				info.setType(rs.getString("TABLE_TYPE"));
				info.setRemark(rs.getString("REMARKS"));
				lst.add(info);
			}
			rs.close();
			TabSimpleInfo[] ls = new TabSimpleInfo[lst.size()];
			return lst.toArray(ls);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * Scans the metadata columns from index 1 upward and returns the JDBC type of the first column
	 * whose name matches case-insensitively. It returns Types.NULL when no column matches.
	 */
	private int getFieldType(ResultSetMetaData typeRsmd, String fieldName) throws SQLException{
		for (int i=1;i<=typeRsmd.getColumnCount();i++){
			if (typeRsmd.getColumnName(i).equalsIgnoreCase(fieldName)){
				return typeRsmd.getColumnType(i);
			}
		}
		return Types.NULL;
	}
	
	/**
	 * Combines two sources per column: SYSCOLUMNS rows in COLNO order supply name, size, scale,
	 * nullability, default and key flag, and an always-empty SELECT * on the table supplies JDBC
	 * type codes through its ResultSetMetaData. Both statements run on the same connection.
	 */
	@Override
	public TabFieldDef[] getTableFields(String DBID,String schema,String tabName) {
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ArrayList<TabFieldDef> lst = new ArrayList<TabFieldDef>();
			String sql = "SELECT NAME,COLTYPE,LENGTH,SCALE,NULLS,KEYSEQ,DEFAULT,REMARKS,LONGLENGTH,IDENTITY FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='"
					+ escapeQuotes(tabName.toUpperCase())
					+ "' AND TBCREATOR='"
					+ escapeQuotes(schema.toUpperCase()) + "' ORDER BY COLNO";
			
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			
			// The predicate 1<0 is never true, so this query returns no rows and is run only for
			// its column metadata.
			sql = "SELECT * FROM "+quoteIdentifier(schema.trim().toUpperCase())+"."+quoteIdentifier(tabName.trim().toUpperCase())+" WHERE 1<0";
			ResultSet typeRs = null;
			try{
				typeRs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
						.newInstance(sql), connCfg);
			}catch (DBException e){
				// A failure is turned into a null result only when the wrapped cause is an
				// SQLException with state 42704. Every other failure is rethrown unchanged.
				if (e.getCause() instanceof SQLException){
					SQLException se = (SQLException)e.getCause();
					if ("42704".equals(se.getSQLState())){//OBJECT NOT FOUND.
						return null;
					}
				}
				
				throw e;
			}
			ResultSetMetaData typeRsmd = typeRs.getMetaData();
			
			while (rs.next()) {
				TabFieldDef fld = new TabFieldDef();
				fld.setFieldName(rs.getString("NAME"));
				fld.setLabelStr(rs.getString("REMARKS"));
				fld.setFieldType(getFieldType(typeRsmd,fld.getFieldName()));
				String strTmp = rs.getString("COLTYPE");
				if (strTmp!=null)strTmp = strTmp.trim();
				fld.setFldTypeName(strTmp);
				// For BLOB and CLOB the size comes from LONGLENGTH. For all other types it comes
				// from LENGTH.
				if ((fld.getFldTypeName().equals("BLOB")) || (fld.getFldTypeName().equals("CLOB"))) {
					fld.setFieldSize(rs.getInt("LONGLENGTH"));
				} else {
					fld.setFieldSize(rs.getInt("LENGTH"));
				}
				fld.setFieldScale(rs.getInt("SCALE"));
				fld.setNullable("Y".equalsIgnoreCase(rs.getString("NULLS")));
				fld.setDefaultValue(rs.getString("DEFAULT"));
				// An IDENTITY value of T marks a row-change-timestamp column, so the default text
				// is replaced by that clause.
				if ("T".equals(rs.getString("IDENTITY"))){
					fld.setDefaultValue("FOR EACH ROW ON UPDATE AS ROW CHANGE TIMESTAMP");
				}
				// A nonzero KEYSEQ is the column's position in the primary key, so any nonzero
				// value marks it as a key field.
				if (rs.getInt("KEYSEQ")!=0){
					fld.setKeyField(true);
				}
				lst.add(fld);
			}

			typeRs.close();
			rs.close();
			TabFieldDef[] flds = new TabFieldDef[lst.size()];
			return lst.toArray(flds);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	@Override
	public TabConstraint[] getTableConstraints(String DBID,String schema,String tabName) {
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ArrayList<TabConstraint> lst = new ArrayList<TabConstraint>();
			String sql = "SELECT NAME,DEFINER,CREATE_TIME,VARCHAR(TEXT) TEXT,QUALIFIER,TYPE FROM SYSIBM.SYSCHECKS WHERE TBNAME='"
					+ escapeQuotes(tabName.toUpperCase())
					+ "' AND TBCREATOR='"
					+ escapeQuotes(schema.toUpperCase()) + "'";
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			while (rs.next()) {
				TabConstraint constr = new TabConstraint();
				constr.setConstraintName(rs.getString("NAME"));
				constr.setText(rs.getString("TEXT"));
				constr.setType(rs.getString("TYPE"));
				lst.add(constr);
			}
			rs.close();
			TabConstraint[] cons = new TabConstraint[lst.size()];
			return lst.toArray(cons);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	@Override
	public TabForeign[] getTableForeigns(String DBID,String schema,String tabName) {
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ArrayList<TabForeign> lst = new ArrayList<TabForeign>();
			String sql = "SELECT REFTBNAME,REFTBCREATOR,COLCOUNT,DELETERULE,UPDATERULE,TIMESTAMP,FKCOLNAMES,PKCOLNAMES,RELNAME,DEFINER FROM SYSIBM.SYSRELS WHERE TBNAME='"
					+ escapeQuotes(tabName.toUpperCase())
					+ "' AND CREATOR='"
					+ escapeQuotes(schema.toUpperCase()) + "'";
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			while (rs.next()) {
				TabForeign forei = new TabForeign();
				forei.setForeignName(rs.getString("RELNAME"));
				forei.setParentTabName(rs.getString("REFTBNAME"));
				forei.setChildTabName(tabName);
				forei.setParentRefFields(rs.getString("PKCOLNAMES"));
				forei.setChildRefFields(rs.getString("FKCOLNAMES"));
				forei.setDeleteRule(rs.getString("DELETERULE"));
				forei.setUpdateRule(rs.getString("UPDATERULE"));
				lst.add(forei);
			}
			rs.close();

			sql = "SELECT TBNAME,CREATOR,COLCOUNT,DELETERULE,UPDATERULE,TIMESTAMP,FKCOLNAMES,PKCOLNAMES,RELNAME,DEFINER FROM SYSIBM.SYSRELS WHERE REFTBNAME='"
					+ escapeQuotes(tabName.toUpperCase())
					+ "' AND REFTBCREATOR='"
					+ escapeQuotes(schema.toUpperCase()) + "'";
			rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			while (rs.next()) {
				TabForeign forei = new TabForeign();
				forei.setForeignName(rs.getString("RELNAME"));
				forei.setParentTabName(tabName);
				forei.setChildTabName(rs.getString("TBNAME"));
				forei.setParentRefFields(rs.getString("PKCOLNAMES"));
				forei.setChildRefFields(rs.getString("FKCOLNAMES"));
				forei.setDeleteRule(rs.getString("DELETERULE"));
				forei.setUpdateRule(rs.getString("UPDATERULE"));
				lst.add(forei);
			}

			TabForeign[] fors = new TabForeign[lst.size()];
			return lst.toArray(fors);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	@Override
	public TabIndex[] getTableIndexs(String DBID,String schema,String tabName) {
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ArrayList<TabIndex> lst = new ArrayList<TabIndex>();
			String sql = "SELECT COLNAMES,CREATE_TIME,UNIQUERULE,CREATOR,NAME,DEFINER,INDEXTYPE FROM SYSIBM.SYSINDEXES WHERE TBNAME='"
					+ escapeQuotes(tabName.toUpperCase())
					+ "' AND TBCREATOR='"
					+ escapeQuotes(schema.toUpperCase()) + "'";
						
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			while (rs.next()) {
				TabIndex tabIndex = new TabIndex();
				tabIndex.setIndexName(rs.getString("NAME"));
				tabIndex.setColStr(rs.getString("COLNAMES"));
				tabIndex.setIndexKind(rs.getString("INDEXTYPE"));
				tabIndex.setIndexRule(rs.getString("UNIQUERULE"));
				tabIndex.setIndexQualifier(rs.getString("CREATOR"));
				lst.add(tabIndex);
			}
			rs.close();
			TabIndex[] indexs = new TabIndex[lst.size()];
			return lst.toArray(indexs);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	@Override
	public TabTrigger[] getTableTriggers(String DBID,String schema,String tabName) {
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ArrayList<TabTrigger> lst = new ArrayList<TabTrigger>();
			String sql = "SELECT NAME,CREATE_TIME,VARCHAR(TEXT) TEXT,SCHEMA,DEFINER,QUALIFIER,VALID FROM SYSIBM.SYSTRIGGERS WHERE TBNAME='"
					+ escapeQuotes(tabName.toUpperCase())
					+ "' AND TBCREATOR='"
					+ escapeQuotes(schema.toUpperCase()) + "'";
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			while (rs.next()) {
				TabTrigger trigger = new TabTrigger();
				trigger.setSchema(rs.getString("SCHEMA"));
				trigger.setTriggerName(rs.getString("NAME"));
				trigger.setCreateSQL(rs.getString("TEXT"));
				trigger.setValid(rs.getString("VALID"));
				lst.add(trigger);
			}
			rs.close();
			TabTrigger[] triggers = new TabTrigger[lst.size()];
			return lst.toArray(triggers);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	/**
	 * Unlike checkTableType, this does not upper-case its arguments, so callers pass names that
	 * are already folded. It returns true only when the TYPE value obtained for the table equals
	 * "T".
	 */
	private boolean isTable(String DBID,String schema, String tabName) {
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			String sql = "SELECT TYPE FROM SYSIBM.SYSTABLES WHERE NAME='"
					+ escapeQuotes(tabName) + "' AND  CREATOR='" + escapeQuotes(schema) + "'";
			String tabType = DBOperImpl.getFirstValueFromPreQuery(con,
					PreParamStatement.newInstance(sql), true,
					"T", connCfg);
			if (!tabType.equals("T")) {
				return false;
			}
		} catch (Exception e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
		return true;
	}

	@Override
	public String getTableDDL(String DBID,String schema, String tabName) {
		// Names are folded to upper case, and the schema is trimmed, before any catalog lookup or
		// DDL text uses them.
		tabName = tabName.toUpperCase();
		schema = schema.toUpperCase();
		schema = schema.trim();
		if (!isTable(DBID,schema, tabName)) {
			return null;
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			StringBuffer sbf = new StringBuffer(500);
			sbf.append("CREATE TABLE " + schema + '.' + tabName + " (\n");
			// ORDER BY KEYSEQ,COLNO puts non-key columns (KEYSEQ 0) first in column order, then
			// key columns in key order, so keyLst is filled in primary-key sequence. The
			// left-joined subquery adds identity sequence settings. It also adds the next value:
			// last assigned plus increment, e.g. last 10 and increment 1 give 11. Past MAXVALUE
			// (or below MINVALUE for a negative increment) the next value becomes the opposite
			// bound when CYCLE is Y, and null otherwise. It falls back to START when nothing has
			// been assigned yet.
			String sql = "SELECT NAME,COLTYPE,LENGTH,NULLS,KEYSEQ,DEFAULT,LONGLENGTH,SCALE,GENERATED,IDENTITY,(SELECT TEXT FROM SYSCAT.COLUMNS C WHERE A.TBCREATOR=C.TABSCHEMA AND A.TBNAME=C.TABNAME AND A.NAME=C.COLNAME) TEXT ,START,INCREMENT,MINVALUE,MAXVALUE,CYCLE,CACHE,ORDER,NEXTCACHEFIRSTVALUE FROM SYSIBM.SYSCOLUMNS A "+
				         "LEFT JOIN ("+
				        "select c.tbcreator TABSCHEMA, c.tbname TABNAME, c.name COLNAME, s.start, s.increment, s.minvalue, s.maxvalue, s.cycle, s.cache, s.order, "+
				        "case when s.lastassignedval + s.increment > s.maxvalue and s.increment > 0 "+
				          "then case when s.cycle = 'Y' then s.minvalue else null end "+
				          "when s.lastassignedval + s.increment < s.minvalue  and s.increment < 0  "+
				          "then case when s.cycle = 'Y' then s.maxvalue else null end  "+
				          "else coalesce(s.lastassignedval + s.increment, s.start) "+
				        "end as NEXTCACHEFIRSTVALUE,  s.seqid  from sysibm.syscolumns as c, sysibm.sysdependencies as d,  sysibm.syssequences as s  "+
				    "where c.tbcreator = d.dschema and c.tbname = d.dname and "+
				          "d.bname = s.seqname and d.bschema = s.seqschema and "+ 
				          " c.identity = 'Y' and d.dtype = 'T' and d.btype = 'Q' and s.seqtype = 'I') I "+
				    "ON A.TBCREATOR=I.TABSCHEMA AND A.TBNAME=I.TABNAME AND A.NAME=I.COLNAME "+
				          "WHERE TBNAME='" +escapeQuotes(tabName) +"' AND TBCREATOR='" +escapeQuotes(schema)+"'"+
				          " ORDER BY KEYSEQ,COLNO";
			RowSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			// These four types print a length. LENGTH -1 signals that the real size is held in
			// LONGLENGTH.
			String[] strTypes = { "CHAR", "VARCHAR", "CLOB", "BLOB" };
			ArrayList<String> keyLst = new ArrayList<String>();
			String type;
			String len;
			String text;
			String gen;
			String inc;
			boolean isFirst = true;
			while (rs.next()) {
				// A comma and newline go before every column except the first, so no separator
				// trails the last column.
				if (isFirst) {
					isFirst = false;
				} else {
					sbf.append(",\n");
				}
				sbf.append("\t").append(rs.getString("NAME")).append("\t\t\t\t");
				type = rs.getString("COLTYPE").trim();
				// Types outside the four sized ones are printed by name, except that the catalog
				// codes TIMESTMP and LONGVAR are spelled out and DECIMAL gets (LENGTH,SCALE), e.g.
				// DECIMAL(10,2).
				if (indexOfArray(strTypes,type)==-1){
					if (type.equals("TIMESTMP")){
						sbf.append("TIMESTAMP");
					}else if (type.equals("LONGVAR")){
						sbf.append("LONG VARCHAR");
					}else if (type.equals("DECIMAL")){
						sbf.append("DECIMAL(").append(rs.getString("LENGTH")).append(",").append(rs.getString("SCALE")).append(")");
					}else{
						sbf.append(type);
					}
				}else{
					len = rs.getString("LENGTH");
					if ("-1".equals(len)){
						sbf.append(type).append("("+rs.getString("LONGLENGTH")+")");
					}else{
						sbf.append(type).append("("+len+")");
					}
				}
				
				if ("N".equals(rs.getString("NULLS"))){
					sbf.append(" NOT NULL ");
				}
				// getObject is tested instead of getString so that only a SQL NULL default
				// suppresses WITH DEFAULT. A non-null default text is printed as stored.
				if (rs.getObject("DEFAULT")!=null){
					sbf.append(" WITH DEFAULT ").append(rs.getString("DEFAULT"));
				}
				
				gen = rs.getString("GENERATED");
				
				// GENERATED A emits GENERATED ALWAYS plus any expression text from SYSCAT.COLUMNS.
				// D emits GENERATED BY DEFAULT. Other values add nothing.
				if ("A".equals(gen)){
					sbf.append(" GENERATED ALWAYS ");
					text = rs.getString("TEXT");//GENERATED ALWAYS AS (YEAR("ordertime")) 部分
					if (text!=null && !"".equals(text)){
						sbf.append(" ").append(text).append(" ");
					}
				}else if ("D".equals(gen)){
					sbf.append(" GENERATED BY DEFAULT ");
				}
				
				//IDENTITY列信息
				String idt = rs.getString("IDENTITY");
				if ("Y".equals(idt)){
					// START WITH is always written for an identity column. INCREMENT BY is written
					// only when the increment is not "1".
					sbf.append(" AS IDENTITY (START WITH ").append(rs.getString("START")).append(" ");
					inc = rs.getString("INCREMENT");
					if (!"1".equals(inc)){
						sbf.append("\nINCREMENT BY ").append(inc).append(" ");
					}
					// The `/*MIN:` note is an SQL block comment, so the `,\n` the loop adds for
					// the next column stays outside it and separates the columns.
					sbf.append(")");
					sbf.append("/*MIN:").append(rs.getString("MINVALUE")).
					append(",MAX:").append(rs.getString("MAXVALUE")).
					append(",CYCLE:").append(rs.getString("CYCLE")).
					append(",CACHE:").append(rs.getString("CACHE")).
					append(",ORDER:").append(rs.getString("ORDER")).
					append(",NEXTVAL:").append(rs.getString("NEXTCACHEFIRSTVALUE")).append("*/");
				}else if ("T".equals(idt)){
					sbf.append(" FOR EACH ROW ON UPDATE AS ROW CHANGE TIMESTAMP ");
				}
				// Key column names are gathered during the same pass, so the primary key clause
				// can be written after the table body is closed.
				if (rs.getShort("KEYSEQ") !=0){
					keyLst.add(rs.getString("NAME"));
				}
			}
			rs.close();
			sbf.append("\n);\n");
			// 主键
			if (keyLst.size() > 0) {
				sql = "SELECT NAME FROM SYSIBM.SYSTABCONST WHERE TBNAME='"
						+ escapeQuotes(tabName) + "' AND TBCREATOR='" + escapeQuotes(schema)
						+ "' AND CONSTRAINTYP='P'";
				String priName = DBOperImpl.getFirstValueFromPreQuery(con,
						PreParamStatement.newInstance(sql), false,
						"", connCfg);
				// A constraint name that starts with SQL is left out, so the generated ALTER TABLE
				// lets the database name the key. Any other non-empty name is kept in double
				// quotes.
				if (!priName.equals("") && !priName.startsWith("SQL")) {					
					sbf.append("ALTER TABLE " + schema + "." + tabName
							+ " ADD CONSTRAINT \"" + priName
							+ "\" PRIMARY KEY (");
				} else {
					sbf.append("ALTER TABLE " + schema + "." + tabName
							+ " ADD PRIMARY KEY (");
				}
				// Joins the key columns with commas and no spaces, e.g. [ID, SEQ] gives (ID,SEQ).
				for (int i = 0; i < keyLst.size(); i++) {
					if (i == 0) {
						sbf.append(keyLst.get(i));
					} else {
						sbf.append(",").append(keyLst.get(i));
					}
				}
				sbf.append(");\n");
			}

			// 注释
			sql = "SELECT REMARKS FROM SYSIBM.SYSTABLES WHERE NAME='" + escapeQuotes(tabName)
					+ "' AND CREATOR='" + escapeQuotes(schema) + "'";
			String bz = DBOperImpl.getFirstValueFromPreQuery(con,
					PreParamStatement.newInstance(sql), false,
					null, connCfg);
			// The table remark is written only when it is non-null and non-empty, with its single
			// quotes doubled for the string literal.
			if (bz != null && !"".equals(bz)) {
				sbf.append("COMMENT ON TABLE " + schema + "." + tabName
						+ " IS '" + escapeQuotes(bz) + "';\n");
			}
			sql = "SELECT NAME,REMARKS FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='"
					+ escapeQuotes(tabName) + "' AND TBCREATOR='" + escapeQuotes(schema)
					+ "' ORDER BY KEYSEQ,COLNO";
			rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			// Emits one COMMENT ON COLUMN for each column whose remark is non-empty.
			// rs.getString(1) is the NAME column of this query.
			while (rs.next()) {
				bz = rs.getString("REMARKS");
				if (bz != null && !"".equals(bz)) {
					sbf.append("COMMENT ON COLUMN " + schema + "." + tabName
							+ "." + rs.getString(1) + " IS '" + escapeQuotes(bz) + "';\n");
				}
			}
			rs.close();
			return sbf.toString();
		} catch (Exception e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}
	
	/**
	 * Maps a SYSRELS rule code to an ON DELETE/ON UPDATE clause, e.g. ("DELETE","C") gives ON
	 * DELETE CASCADE. Any unrecognised or null code gives an empty string, which leaves a blank
	 * indented line where the clause would be.
	 */
	private String toForeignRuleDDL(String action,String rule){
		//A-no action. C=Cascade,N=Set NULL,R=Restrict
		if ("R".equals(rule)){
			return "ON "+action+" RESTRICT";
		}else if ("C".equals(rule)){
			return "ON "+action+" CASCADE";
		}else if ("N".equals(rule)){
			return "ON "+action+" SET NULL";
		}else if ("A".equals(rule)){
			return "ON "+action+" NO ACTION";
		}
		return "";
	}

	@Override
	public String getTableForeignDDL(String DBID,String schema, String tabName) {
		tabName = tabName.toUpperCase();
		schema = schema.toUpperCase();
		schema = schema.trim();
		if (!isTable(DBID,schema, tabName)) {
			return null;
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			String sql = "SELECT NAME FROM SYSIBM.SYSTABCONST WHERE TBNAME='"
					+ escapeQuotes(tabName) + "' AND TBCREATOR='" + escapeQuotes(schema)
					+ "' AND CONSTRAINTYP='F'";
			RowSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			StringBuffer sbf = new StringBuffer(200);
			String foreiName;
			String delRule;
			String updRule;
			while (rs.next()) {
				foreiName = rs.getString(1);
				sbf.append("ALTER TABLE " + schema + "." + tabName+"\n\t");
				sbf.append("ADD CONSTRAINT \"" + foreiName + "\" FOREIGN KEY (");
				// 列名
				sql = "SELECT COLNAME FROM SYSIBM.SYSKEYCOLUSE WHERE TBCREATOR='"
						+ escapeQuotes(schema)
						+ "' AND TBNAME='"
						+ escapeQuotes(tabName)
						+ "' AND CONSTNAME='"+escapeQuotes(foreiName)+"' ORDER BY COLSEQ";
				RowSet colRs = DBOperImpl.executeAllPreQuery(con,
						PreParamStatement.newInstance(sql), connCfg);
				// Every column is followed by a comma, and deleteCharAt then removes the last
				// character to drop the trailing comma, e.g. A,B, becomes A,B.
				while (colRs.next()) {
					sbf.append(colRs.getString(1)).append(",");
				}
				colRs.close();
				sbf.deleteCharAt(sbf.length() - 1);
				sbf.append(")\n");
				// 引用表
				sql = "SELECT REFTBCREATOR,REFTBNAME,DELETERULE,UPDATERULE FROM SYSIBM.SYSRELS WHERE TBNAME='"
						+ escapeQuotes(tabName)
						+ "' AND CREATOR='"
						+ escapeQuotes(schema)
						+ "' "
						+ "AND RELNAME='" + escapeQuotes(foreiName) + "'";
				RowSet refRs = DBOperImpl.executeAllPreQuery(con,
						PreParamStatement.newInstance(sql), connCfg);
				// REFERENCES and the rule clauses are added only when a matching SYSRELS row
				// exists. The closing semicolon is added in either case.
				if (refRs.next()) {
					sbf.append("\t\tREFERENCES ").append(refRs.getString(1).trim()).append('.').append(refRs.getString(2));
					
					delRule = refRs.getString("DELETERULE");
					updRule = refRs.getString("UPDATERULE");
					sbf.append("\n\t\t").append(toForeignRuleDDL("DELETE",delRule));
					sbf.append("\n\t\t").append(toForeignRuleDDL("UPDATE",updRule));
				}
				sbf.append(";\n");
				refRs.close();
			}
			rs.close();
			return sbf.toString();
		} catch (Exception e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}
	
	@Override
	public String getChildTableForeignDDL(String DBID,String schema, String tabName) {
		tabName = tabName.toUpperCase();
		schema = schema.toUpperCase();
		if (!isTable(DBID,schema, tabName)) {
			return null;
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			String sql = "SELECT RELNAME,CREATOR,TBNAME FROM SYSIBM.SYSRELS WHERE REFTBNAME='"
					+ escapeQuotes(tabName) + "' AND REFTBCREATOR='" + escapeQuotes(schema)+"'";
			RowSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			StringBuffer sbf = new StringBuffer(200);
			String cSchema;
			String cTabName;
			String delRule;
			String updRule;
			while (rs.next()) {

				cSchema = rs.getString(2).trim();
				cTabName = rs.getString(3).trim();
				
				sbf.append("ALTER TABLE " + cSchema + "." + cTabName+"\n\t");
				sbf.append("ADD CONSTRAINT \"" + rs.getString(1) + "\" FOREIGN KEY (");
				// 列名
				sql = "SELECT COLNAME FROM SYSIBM.SYSKEYCOLUSE WHERE TBCREATOR='"
						+ escapeQuotes(cSchema)
						+ "' AND TBNAME='"
						+ escapeQuotes(cTabName)
						+ "' AND CONSTNAME='"+escapeQuotes(rs.getString(1))+"' ORDER BY COLSEQ";
				RowSet colRs = DBOperImpl.executeAllPreQuery(con,
						PreParamStatement.newInstance(sql), connCfg);
				while (colRs.next()) {
					sbf.append(colRs.getString(1)).append(",");
				}
				colRs.close();
				sbf.deleteCharAt(sbf.length() - 1);
				sbf.append(")\n");
				// 引用表
				sql = "SELECT REFTBCREATOR,REFTBNAME,DELETERULE,UPDATERULE FROM SYSIBM.SYSRELS WHERE TBNAME='"
						+ escapeQuotes(cTabName)
						+ "' AND CREATOR='"
						+ escapeQuotes(cSchema)
						+ "' "
						+ "AND RELNAME='" + escapeQuotes(rs.getString(1))+ "'";
				RowSet refRs = DBOperImpl.executeAllPreQuery(con,
						PreParamStatement.newInstance(sql), connCfg);
				if (refRs.next()) {
					sbf.append("\t\tREFERENCES ").append(refRs.getString(1).trim()).append('.').append(refRs.getString(2));
					
					delRule = refRs.getString("DELETERULE");
					updRule = refRs.getString("UPDATERULE");
					sbf.append("\n\t\t").append(toForeignRuleDDL("DELETE",delRule));
					sbf.append("\n\t\t").append(toForeignRuleDDL("UPDATE",updRule));
				}
				sbf.append(";\n");
				refRs.close();
			}
			rs.close();
			return sbf.toString();
		} catch (Exception e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	/**
	 * Returns DESC for a leading '-' and an empty string for any other character, so ascending
	 * columns carry no direction keyword.
	 */
	private String getDir(char ch){
		if (ch=='-'){
			return "DESC";
		}else{
			return "";
		}
	}
	
	/**
	 * 遍历cols，将单列非升序列改成col DESC形式
	 */
	protected String getIndexCols(String cols){
		int preIndex = 0;
		int currIndex = 0;
		String str = "";
		char ch;
		for (int i=1;i<cols.length();i++){
			ch = cols.charAt(i);
			if (ch == '-' || ch=='+'){
				currIndex = i;
				if (preIndex!=0) str+=",";
				str+=cols.substring(preIndex+1,currIndex)+" "+getDir(cols.charAt(preIndex));
				preIndex = currIndex;					
			}
		}
		if (preIndex!=0) str+=",";
		str+=cols.substring(preIndex+1)+" "+getDir(cols.charAt(preIndex));
		return str;
	}
	
	/**
	 * Appends key columns with COLORDER A or D straight into sbf, in COLSEQ order and
	 * comma-separated. It returns the INCLUDE columns (COLORDER I) as a separate comma list, or
	 * null when there are none. Rows with any other COLORDER are ignored.
	 */
	private String getIndexCols(Connection con,String indexSchema,String indexName,StringBuffer sbf) throws SQLException{
		String sql = "SELECT COLNAME,COLORDER FROM SYSIBM.SYSINDEXCOLUSE WHERE INDSCHEMA='"+escapeQuotes(indexSchema)+"' AND INDNAME='"+escapeQuotes(indexName)+"' ORDER BY COLSEQ";
		RowSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), null);
		int colIndex = 0;
		String includeCols = null;
		while (rs.next()){
			char colOrder = rs.getString("COLORDER").charAt(0);
			if ((colOrder =='A')||(colOrder == 'D')){
				if (colIndex > 0){
					sbf.append(",");
				}
				colIndex++;
				sbf.append(rs.getString("COLNAME")).append(colOrder=='A'?" ":" DESC");
			}else if (colOrder =='I'){
				if (includeCols==null){
					includeCols = rs.getString("COLNAME");
				}else{
					includeCols += ","+rs.getString("COLNAME");
				}
			}
		}
		rs.close();
		return includeCols;
	}
	
	@Override
	public String getTableIndexDDL(String DBID,String schema, String tabName) {
		tabName = tabName.toUpperCase();
		schema = schema.toUpperCase();
		if (!isTable(DBID,schema, tabName)) {
			return null;
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			String sql = "SELECT NAME,CREATOR,TBNAME,COLNAMES,UNIQUERULE,INDEXTYPE FROM SYSIBM.SYSINDEXES WHERE TBCREATOR='"
					+ escapeQuotes(schema) + "' AND TBNAME='" + escapeQuotes(tabName) + "' ORDER BY CREATE_TIME";
			RowSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			StringBuffer sbf = new StringBuffer(200);
			while (rs.next()) {
				String rule = rs.getString("UNIQUERULE").trim();
				if ("P".equals(rule)) {
					continue;//主键对应的默认主键本身的唯一索引，不重复输出
				} else if ("U".equals(rule)) {
					sbf.append("CREATE UNIQUE INDEX ");
				} else {//D
					sbf.append("CREATE INDEX ");
				}
				String indexSchema = rs.getString("creator").trim();
				String indexName = rs.getString("NAME").trim();
				
				sbf.append(indexSchema).append(".").append(indexName).append(" ON ");
				sbf.append(schema).append(".").append(tabName).append("(");
				// getIndexCols writes the key columns into sbf itself, between the "(" just
				// appended and the ")" that follows.
				String includeCols = getIndexCols(con,indexSchema,indexName,sbf);
				sbf.append(")");
				if (includeCols != null){
					sbf.append("INCLUDE (").append(includeCols).append(")");
				}
				if ("CLUS".equals(rs.getString("INDEXTYPE"))){
					sbf.append(" CLUSTER");
				}
				sbf.append(";\n");
			}
			rs.close();
			return sbf.toString();
		} catch (Exception e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	@Override
	public String getViewDDL(String DBID,String schema, String tabName) {
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			tabName = tabName.toUpperCase();
			schema = schema.toUpperCase();
			String sql = "SELECT TEXT FROM SYSIBM.SYSVIEWS WHERE CREATOR='"
					+ escapeQuotes(schema) + "' AND NAME='" + escapeQuotes(tabName) + "'";
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			if (!rs.next())
				return null;
			Clob clob = rs.getClob(1);
			return clob.getSubString(1, (int)clob.length());			
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}
	
	@Override
	public String[] getSchemas(String DBID,boolean filterHasTable,String[] tabPatternArr) {
		try{
			if (!filterHasTable) return super.getSchemas(DBID,filterHasTable,tabPatternArr);
		}catch (Exception e){
		}
		String sql;
		if (filterHasTable) {
			sql = "SELECT DISTINCT CREATOR FROM SYSIBM.SYSTABLES ";
			if (tabPatternArr != null) {
				for (int i = 0; i < tabPatternArr.length; i++) {
					if (i == 0) {
						sql += "WHERE ";
					} else {
						sql += "OR ";
					}
					// A pattern containing % is matched with LIKE. Any other value is compared
					// with equality. Patterns are ORed together, e.g. {"T%","X"} gives WHERE NAME
					// LIKE 'T%' OR NAME= 'X'.
					if (tabPatternArr[i].indexOf('%') != -1) {
						sql += "NAME LIKE '" + escapeQuotes(tabPatternArr[i]) + "' ";
					} else {
						sql += "NAME= '" + escapeQuotes(tabPatternArr[i]) + "' ";
					}
				}
			}
			sql += "ORDER BY 1";
		} else {
			sql = "SELECT NAME FROM SYSIBM.SYSSCHEMATA ORDER BY NAME";
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			ArrayList<String> lst = new ArrayList<String>();
			while (rs.next()) {
				lst.add(rs.getString(1).trim());
			}			
			rs.close();
			return lst.toArray(new String[lst.size()]);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}
		
	@Override
	public TabSimpleInfo[] getTables(String DBID,String[] schemaArr, String[] tabPatternArr) {
		boolean superDo = true;
		if ((schemaArr != null && schemaArr.length > 1)
				|| (tabPatternArr != null && tabPatternArr.length > 1)) {
			superDo = false;
		}
		try {
			if (superDo)
				return super.getTables(DBID,schemaArr, tabPatternArr);
		} catch (Exception e) {
		}

		// Starting from 1=1 lets each filter group be added with a plain AND. For example, schemas
		// {"APP","T%"} give 1=1 AND (CREATOR= 'APP' OR CREATOR LIKE 'T%' ).
		String strCondition = "1=1 ";
		if (schemaArr != null && schemaArr.length > 0) {
			strCondition += "AND (";
			for (int i = 0; i < schemaArr.length; i++) {
				if (i > 0) {
					strCondition += "OR ";
				}
				if (schemaArr[i].indexOf('%') != -1) {
					strCondition += "CREATOR LIKE '" + escapeQuotes(schemaArr[i]) + "' ";
				} else {
					strCondition += "CREATOR= '" + escapeQuotes(schemaArr[i]) + "' ";
				}
			}
			strCondition += ") ";
		}
		if (tabPatternArr != null && tabPatternArr.length > 0) {
			strCondition += "AND (";
			for (int i = 0; i < tabPatternArr.length; i++) {
				if (i > 0) {
					strCondition += "OR ";
				}
				if (tabPatternArr[i].indexOf('%') != -1) {
					strCondition += "NAME LIKE '" + escapeQuotes(tabPatternArr[i]) + "' ";
				} else {
					strCondition += "NAME= '" + escapeQuotes(tabPatternArr[i]) + "' ";
				}
			}
			strCondition += ") ";
		}
		return getTablesBySql(DBID,strCondition);
	}

	@Override
	public void fillTableInfo(DBTableInfor dbi,String schema,  String tabName) {
		String DBID = dbi.getDb();
		
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			String sql = "SELECT NAME,CREATOR,REMARKS,FID,TID FROM SYSIBM.SYSTABLES WHERE NAME='"
					+ escapeQuotes(tabName.toUpperCase())
					+ "' AND CREATOR='"
					+ escapeQuotes(schema.toUpperCase()) + "'";
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			if (rs.next()) {
				String remark = rs.getString("REMARKS");
				if (remark != null && !"".equals(remark)) {
					dbi.setTableLabel(remark);
				}
				dbi.setTablespaceId(rs.getInt("TID"));
				dbi.setTableId(rs.getInt("FID"));
			}
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	/**
	 * Resolves a tablespace id and table id pair to a table through SYSTABLES, falling back to the
	 * default DBID when none is given. It throws DBException when no row matches. The catalog
	 * connection is closed before getTableFields opens its own connection to load the columns.
	 */
	public DBTableInfor getTableInfo(String DBID,int tablespaceId, int tableId) {
		
		DBTableInfor dbi = new DBTableInfor();
		if (DBID==null || "".equals(DBID)){
			DBID = getConn.getDftDBID();
		}
		dbi.setDb(DBID);
		
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		String schema;
		String table;
		try {
			String sql = "SELECT NAME,CREATOR,REMARKS,FID,TID FROM SYSIBM.SYSTABLES WHERE FID="
					+ tableId + " AND TID=" + tablespaceId;
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			if (!rs.next()) {
				throw new DBException("not found table[tablespace:" + tablespaceId
						+ ",tableId:" + tableId + "]");
			}
			schema = rs.getString("CREATOR");
			table = rs.getString("NAME");
			// The table name is stored as CREATOR.NAME, with the schema exactly as the catalog
			// returns it.
			dbi.setTableName(new StringBuilder(String.valueOf(schema)).append(".").append(table).toString());
			String remark = rs.getString("REMARKS");
			if (remark != null && !"".equals(remark)) {
				dbi.setTableLabel(remark);
			}
			dbi.setTablespaceId(rs.getInt("TID"));
			dbi.setTableId(rs.getInt("FID"));
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
		TabFieldDef[] flds = getTableFields(DBID, schema, table);
		dbi.setFieldDefs(new ArrayList<TabFieldDef>(flds.length));

		// Key field names are joined with commas in column order and then split back into an
		// array. When no field is a key, setKeyFields is not called.
		String keys = "";
		for (int i = 0; i < flds.length; i++) {
			if (flds[i].isKeyField()) {
				if (keys.equals("")){
					keys = flds[i].getFieldName();
				}else{
					keys +="," + flds[i].getFieldName();
				}
			}
			dbi.getFieldDefs().add(flds[i]);
		}
		if (!keys.equals("")) {
			dbi.setKeyFields(keys.split(","));
		}
		return dbi;
	}
	
	/**
	 * Builds a new string in which every occurrence of c is replaced by repStr, e.g. ("a.b", '.',
	 * "::") gives "a::b".
	 */
	protected String repalceChar(String origStr, char c, String repStr) {
		StringBuilder sb = new StringBuilder(origStr.length() + 64);
		for (int i = 0; i < origStr.length(); i++) {
			char ch = origStr.charAt(i);
			if (ch != c) {
				sb.append(ch);
			} else {
				sb.append(repStr);
			}
		}
		return sb.toString();
	}
	@Override
	public String getProcOrFuncDDL(String DBID,String schema, String procOrFuncName,boolean isProc) {
		String sql;
		if (isProc){
			sql = "select text from SYSCAT.PROCEDURES where PROCSCHEMA='"+escapeQuotes(schema)+"' and PROCNAME='"+escapeQuotes(procOrFuncName)+"'";
		}else{
			sql = "select body from syscat.FUNCTIONS where FUNCSCHEMA='"+escapeQuotes(schema)+"' and FUNCNAME='"+escapeQuotes(procOrFuncName)+"'";
		}
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			StringBuffer sbf = new StringBuffer(512);
			while (rs.next()){
				String ddl = rs.getString(1);
				if (ddl == null) {
					continue;
				}
				// Line endings are converted from LF to CRLF only when the text contains no CRLF
				// at all. Text that already has some CRLF is left as it is.
				if (ddl.indexOf("\r\n")==-1){
					ddl = ddl.replace("\n","\r\n");
				}
				if (sbf.length()>0){
					sbf.append("\r\n----------------------\r\n");
				}
				sbf.append(ddl);	
			}			
			rs.close();
			return sbf.toString();
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}
	
	@Override
	public StoreProcOrFunc[] getFunctions(String DBID,String[] schemaArr, String[] funcPatternArr) {
		String strCondition = "1=1 ";
		if (schemaArr != null && schemaArr.length > 0) {
			strCondition += "AND (";
			for (int i = 0; i < schemaArr.length; i++) {
				if (i > 0) {
					strCondition += "OR ";
				}
				if (schemaArr[i].indexOf('%') != -1) {
					strCondition += "FUNCSCHEMA LIKE '" + escapeQuotes(schemaArr[i]) + "' ";
				} else {
					strCondition += "FUNCSCHEMA= '" + escapeQuotes(schemaArr[i]) + "' ";
				}
			}
			strCondition += ") ";
		}
		if (funcPatternArr != null && funcPatternArr.length > 0) {
			strCondition += "AND (";
			for (int i = 0; i < funcPatternArr.length; i++) {
				if (i > 0) {
					strCondition += "OR ";
				}
				if (funcPatternArr[i].indexOf('%') != -1) {
					strCondition += "FUNCNAME LIKE '" + escapeQuotes(funcPatternArr[i]) + "' ";
				} else {
					strCondition += "FUNCNAME= '" + escapeQuotes(funcPatternArr[i]) + "' ";
				}
			}
			strCondition += ") ";
		}
		
		String sql = "select FUNCSCHEMA,FUNCNAME,body,REMARKS " +
				" from syscat.FUNCTIONS where "+strCondition;
		
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			ArrayList<StoreProcOrFunc> lst = new ArrayList<StoreProcOrFunc>();
			while (rs.next()) {
				StoreProcOrFunc info = new StoreProcOrFunc();
				info.setStoreProc(false);
				info.setSchemaName(rs.getString("FUNCSCHEMA"));
				info.setObjName(rs.getString("FUNCNAME"));
				info.setDdl(rs.getString("BODY"));
				info.setRemark(rs.getString("REMARKS"));				
				lst.add(info);
			}
			rs.close();
			StoreProcOrFunc[] tabInfos = new StoreProcOrFunc[lst.size()];
			return lst.toArray(tabInfos);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}
	
	
	@Override
	public String getSequenceDDL(String DBID, String schema, String seqName) {
		String sql = "select seqschema,seqname,increment,start,maxvalue,minvalue,nextcachefirstvalue,"
			    +"cycle,cache,order,datatypeid,precision "
			    +",(select typename from syscat.datatypes where typeid=datatypeid) as datatypename from syscat.sequences "
			    +"where seqschema='"+escapeQuotes(schema)+"' and seqname='"+escapeQuotes(seqName)+"'";
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);			
			String ddl = "";
			if (rs.next()){
				String typeName = rs.getString("datatypename");
				ddl = "CREATE SEQUENCE "+ rs.getString("seqschema") +"."+rs.getString("seqname")+"\t\r\n as "+typeName;  
				// A DECIMAL sequence gets its precision with scale 0, e.g. precision 31 gives
				// DECIMAL(31,0).
				if (typeName.equalsIgnoreCase("DECIMAL")) {
					ddl += "(" + rs.getString("precision") + ",0)";
				}
				
				// START WITH is left out when it is 1 and so is MINVALUE, its default.
				if (!"1".equals(rs.getString("start")) || !"1".equals(rs.getString("minvalue"))) {
					ddl += "\t\r\n START WITH " + rs.getString("start");
				}
				if (!"1".equals(rs.getString("increment"))) {
					ddl += "\t\r\n INCREMENT BY " + rs.getString("increment");
				}
				ddl += "\t\r\n MINVALUE " + rs.getString("minvalue");
				
				// MAXVALUE is left out only when it equals the type's largest value,
				// Integer.MAX_VALUE for INTEGER and Long.MAX_VALUE for BIGINT. For any other type
				// it is always written.
				if (typeName.equalsIgnoreCase("INTEGER")) {
					if (rs.getInt("maxvalue")!=Integer.MAX_VALUE) {
						ddl += "\t\r\n MAXVALUE " + rs.getString("maxvalue");
					}
				} else if (typeName.equalsIgnoreCase("BIGINT")) {
					if (rs.getLong("maxvalue")!=Long.MAX_VALUE) {
						ddl += "\t\r\n MAXVALUE " + rs.getString("maxvalue");
					}
				} else {
					ddl += "\t\r\n MAXVALUE " + rs.getString("maxvalue");
				}
				if (!rs.getString("cycle").equals("N")) {
					ddl += "\t\r\n CYCLE";
				}
				if (!"1".equals(rs.getString("CACHE"))) {
					ddl += "\t\r\n CACHE " + rs.getString("CACHE");
				}				
				if (!rs.getString("order").equals("N")) {
					ddl += "\t\r\n ORDER";
				}
			}
			rs.close();
			return ddl;
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

	@Override
	public DBSequence[] getSequences(String DBID, String[] schemaArr) {
		String strCondition = "1=1 ";
		if (schemaArr != null && schemaArr.length > 0) {
			strCondition += "AND (";
			for (int i = 0; i < schemaArr.length; i++) {
				if (i > 0) {
					strCondition += "OR ";
				}
				if (schemaArr[i].indexOf('%') != -1) {
					strCondition += "SEQSCHEMA LIKE '" + escapeQuotes(schemaArr[i]) + "' ";
				} else {
					strCondition += "SEQSCHEMA= '" + escapeQuotes(schemaArr[i]) + "' ";
				}
			}
			strCondition += ") ";
		}
		
		String sql = "select SEQSCHEMA,SEQNAME,REMARKS " +
				" from syscat.SEQUENCES where "+strCondition;
		
		ConnectionCfg connCfg = getConn.getConnectionCfg(DBID);
		Connection con = getConn.getConnection(DBID);
		try {
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement
					.newInstance(sql), connCfg);
			ArrayList<DBSequence> lst = new ArrayList<DBSequence>();
			while (rs.next()) {
				DBSequence info = new DBSequence();
				info.setSchemaName(rs.getString("SEQSCHEMA"));
				info.setObjName(rs.getString("SEQNAME"));
				info.setRemark(rs.getString("REMARKS"));				
				lst.add(info);
			}
			rs.close();
			DBSequence[] tabInfos = new DBSequence[lst.size()];
			return lst.toArray(tabInfos);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			getConn.closeConnection(con,connCfg);
		}
	}

}
