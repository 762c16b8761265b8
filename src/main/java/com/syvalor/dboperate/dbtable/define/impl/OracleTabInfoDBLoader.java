/*
 * Reads the Oracle data dictionary (ALL_OBJECTS, ALL_TAB_COMMENTS, ALL_CONSTRAINTS, ALL_INDEXES,
 * ALL_TRIGGERS and related views) to list schemas, tables, functions and sequences, to describe a
 * table's fields, indexes, triggers, constraints and foreign keys, and to rebuild DDL text for
 * tables, views, indexes, foreign keys, procedures, functions and sequences. Most public methods
 * follow one path. They take a ConnectionCfg and a Connection for the DBID from the inherited
 * getConn, build a SQL string with names quoted through escapeLiteral, and run it with
 * DBOperImpl.executeAllPreQuery. They then map the rows into result objects or text and hand the
 * connection back to getConn in a finally block. SQLExceptions are wrapped in DBException.
 * getSchemas and getTableFields can defer to the parent class. getConstraintCols borrows the
 * caller's open connection, so it must run before that connection is released.
 */
package com.syvalor.dboperate.dbtable.define.impl;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;
import com.syvalor.util.log.AbstractLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.RowSet;

/**
 * 目的为获取数据库表信息
 */
public class OracleTabInfoDBLoader extends GeneralTabInfoDBLoader{

	/**
	 * Hands the connection source to the parent class; every method here reaches connections
	 * through the inherited getConn field.
	 */
	public OracleTabInfoDBLoader(GetConnection getConn){
		super(getConn);
	}
	
	/**
	 * Doubles each single quote so a value can sit between quotes in a SQL literal, e.g. O'BRIEN
	 * becomes O''BRIEN. A null input returns null, and appending that null to a StringBuilder or
	 * string writes the four letters null.
	 */
	private static String escapeLiteral(final String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	
	/**
	 * Looks up the TABLE_TYPE that ALL_TAB_COMMENTS records for the upper-cased table name,
	 * restricted to that owner when schema is non-null, and reports whether the first row equals
	 * type. Without a schema the name may exist under several owners and only the first row
	 * returned decides; with no row the answer is false. tabName must be non-null because it is
	 * upper-cased first.
	 */
	private boolean checkTableType(final String DBID,final String schema,final String tabName,final String type){
		String sql,upperTab,upperSchema;
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{upperTab=escapeLiteral(tabName.toUpperCase());
		if(schema != null){
			upperSchema=escapeLiteral(schema.toUpperCase());
			sql = new StringBuilder(200)
					.append("SELECT TABLE_TYPE FROM ALL_TAB_COMMENTS WHERE OWNER='").append(upperSchema)
					.append("' AND TABLE_NAME='").append(upperTab).append("'").toString();
		}else{
			sql = new StringBuilder(200).append("SELECT TABLE_TYPE FROM ALL_TAB_COMMENTS WHERE TABLE_NAME='")
					.append(upperTab).append("'").toString();
		}
		ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
		if(!rs.next()){
			return false;
		}else{
			// The comparison is case-sensitive, so callers pass the upper-case dictionary values
			// TABLE or VIEW.
			return type.equals(rs.getString(1));
		}
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			// Runs on the early false return, the normal return and the DBException path alike, so
			// the connection is handed back in every case.
			this.getConn.closeConnection(con, connCfg);
		}
	}
	
	/**
	 * 检测表是否为实际表
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 是否为实际表
	 */
	@Override
	public boolean isATable(final String DBID,final String schema,final String tabName){
		// Delegates with TABLE, so a view or an unknown name gives false.
		return checkTableType(DBID,schema,tabName,"TABLE");
	}
	
	/**
	 * 检测表是否为视图
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表视图名称
	 * @return 是否为视图
	 */
	@Override
	public boolean isAView(final String DBID,final String schema,final String tabName){
		// Delegates with VIEW, so a table or an unknown name gives false.
		return checkTableType(DBID,schema,tabName,"VIEW");
	}
	
	/**
	 * 获取schema列表,可以通过是否需要有数据库表来过滤schema<br>
	 * @param filterHasTable 是否过滤没有任何表的schema
	 * @param DBID 数据库标识
	 * @param tabPatternArr 要筛选表的名称模式，如：abc%
	 * @return schema列表数组
	 */
	@Override
	public String[] getSchemas(final String DBID,final boolean filterHasTable,final String[] tabPatternArr){
		String sql = null;
		try{
			// Only when schemas need not own a table does the parent class answer. If that call
			// throws, the failure is logged as a warning and the method goes on with its own
			// ALL_USERS query instead.
			if(!filterHasTable){
				return super.getSchemas(DBID,filterHasTable,tabPatternArr);
			}
		}catch(Exception e){
			AbstractLogger logger = super.getLogger(DBID);
			if(logger != null){
				logger.warn(new StringBuilder(200)
						.append("super.getSchemas error:").append(e.getMessage()).toString());
			}
		}
		// filterHasTable true gives the distinct owners of at least one TABLE, VIEW or SYNONYM,
		// optionally narrowed by name patterns. false, reached only after the parent call failed,
		// gives every user in ALL_USERS.
		if(filterHasTable){
			sql = "SELECT DISTINCT OWNER FROM ALL_OBJECTS WHERE OBJECT_TYPE IN ('TABLE','VIEW','SYNONYM') ";
			// Patterns form one OR group: a pattern containing % uses LIKE, any other uses
			// equality. For example {"EMP%","DEPT"} adds AND (OBJECT_NAME LIKE 'EMP%' OR
			// OBJECT_NAME= 'DEPT' ). Patterns are not upper-cased, so they must match the stored
			// case.
			if(tabPatternArr != null && tabPatternArr.length >0){
				sql += "AND (";
				for(int i=0;i<tabPatternArr.length;i++){
					if(i > 0){
						sql += "OR ";
					}
					if(tabPatternArr[i].indexOf('%') != -1){
						sql += "OBJECT_NAME LIKE '"+escapeLiteral(tabPatternArr[i])+"' ";
					}else{
						sql += "OBJECT_NAME= '"+escapeLiteral(tabPatternArr[i])+"' ";
					}
				}
				sql += ")";
			}
			// ORDER BY 1 sorts by the single selected column, so owners come back alphabetically.
			sql += "ORDER BY 1";
		}else{
			sql = "SELECT USERNAME FROM ALL_USERS ORDER BY 1";
		}
		ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		Connection con = this.getConn.getConnection(DBID);
		try{
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			ArrayList<String> lst = new ArrayList<String>();
			while(rs.next()){
				// Each name is trimmed before it is collected; the array keeps the query's sorted
				// order.
				lst.add(rs.getString(1).trim());
			}
			rs.close();
			return lst.toArray(new String[lst.size()]);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}
	
	
	/**
	 * Lists TABLE, VIEW and SYNONYM objects from ALL_OBJECTS (alias A) with their comment from
	 * ALL_TAB_COMMENTS (alias B). The left join keeps objects that have no comment row, giving
	 * them a null remark. strCondition is appended verbatim after AND and must use the A and B
	 * aliases; null or empty adds no filter. Rows are ordered by object name.
	 */
	private TabSimpleInfo[] getTablesBySql(final String DBID,String strCondition){
		String sql = "SELECT A.OWNER TABLE_SCHEM,A.OBJECT_NAME TABLE_NAME,B.COMMENTS REMARKS,"
				+ "A.OBJECT_TYPE TABLE_TYPE FROM ALL_OBJECTS A "
				+ "LEFT JOIN ALL_TAB_COMMENTS B ON A.OWNER=B.OWNER AND A.OBJECT_NAME=B.TABLE_NAME "
				+ "WHERE OBJECT_TYPE IN ('TABLE','VIEW','SYNONYM') ";
		if(strCondition != null && !"".equals(strCondition)){
			sql += "AND "+strCondition;
		}
		sql += " ORDER BY 2";
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		Connection con = this.getConn.getConnection(DBID);
		try{
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			ArrayList<TabSimpleInfo> lst = new ArrayList<TabSimpleInfo>();
			TabSimpleInfo info;
			while(rs.next()){
				info = new TabSimpleInfo();
				// Columns are read by the aliases chosen in the SELECT list, which use the same
				// names as the columns of JDBC DatabaseMetaData.getTables.
				info.setSchemaName(rs.getString("TABLE_SCHEM"));
				info.setTabName(rs.getString("TABLE_NAME"));
				info.setType(rs.getString("TABLE_TYPE"));
				info.setRemark(rs.getString("REMARKS"));
				lst.add(info);
			}
			rs.close();
			TabSimpleInfo[] tabInfos = new TabSimpleInfo[lst.size()];
			return lst.toArray(tabInfos);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取表列表,可以指定schema、表名称模式
	 * @param schemaArr schema列表
	 * @param tabPatternArr 表名称列表
	 * @param DBID 数据库标识
	 * @return 返回的数据库表信息数组
	 */
	@Override
	public TabSimpleInfo[] getTables(final String DBID,final String[] schemaArr,final String[] tabPatternArr){
		// Starts from the always-true 1=1 so every later group can begin with AND. Groups are
		// ANDed together and alternatives inside a group are ORed. For example, schemas {HR} and
		// patterns {EMP%} give 1=1 AND (A.OWNER = 'HR' ) AND (A.OBJECT_NAME LIKE 'EMP%' ) .
		String strCondition = "1=1 ";
		if(schemaArr != null && schemaArr.length >0){
			strCondition += "AND (";
			for(int i=0;i<schemaArr.length;i++){
				if(i > 0){
					strCondition += "OR ";
				}
				// Only % switches to LIKE; a value without it, even one containing _, is compared
				// by plain equality.
				if(schemaArr[i].indexOf('%') != -1){
					strCondition += "A.OWNER LIKE '"+escapeLiteral(schemaArr[i])+"' ";
				}else{
					strCondition += "A.OWNER = '"+escapeLiteral(schemaArr[i])+"' ";
				}
			}
			strCondition += ") ";
		}
		if(tabPatternArr != null && tabPatternArr.length > 0){
			strCondition += "AND (";
			for(int i=0;i<tabPatternArr.length;i++){
				if(i > 0){
					strCondition += "OR ";
				}
				if(tabPatternArr[i].indexOf('%') != -1){
					strCondition += "A.OBJECT_NAME LIKE '"+escapeLiteral(tabPatternArr[i])+"' ";
				}else{
					strCondition += "A.OBJECT_NAME = '"+escapeLiteral(tabPatternArr[i])+"' ";
				}
			}
			strCondition += ") ";
		}
		return getTablesBySql(DBID,strCondition);
	}

	/**
	 * 获取指定表的字段信息
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 表字段信息数组
	 */
	@Override
	public TabFieldDef[] getTableFields(final String DBID,final String schema,final String tabName){
		// Takes the column list from the parent class, then copies each column's comment from
		// ALL_COL_COMMENTS into that field's label. If anything in the chain throws, the error is
		// logged and the parent's SQL-based loader answers instead. That includes the DBException
		// raised for a failed comment query here.
		try{
			TabFieldDef[] tabFldArr = super.getTableFields(DBID,schema,tabName);
			// Null or empty results are returned unchanged and no comment query is run.
			if(tabFldArr == null || tabFldArr.length ==0){
				return tabFldArr;
			}
			// Table and schema go into this query as passed, without upper-casing, so comments are
			// found only when the caller uses dictionary case.
			String sql = new StringBuilder(160)
					.append("SELECT COLUMN_NAME,COMMENTS FROM ALL_COL_COMMENTS WHERE TABLE_NAME='")
					.append(escapeLiteral(tabName)).append("' AND OWNER='").append(escapeLiteral(schema)).append("'").toString();
			ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
			Connection con = this.getConn.getConnection(DBID);
			try{
				ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
				String bz;
				TabFieldDef tabFld;
				while(rs.next()){
					bz = rs.getString("COMMENTS");
					// Only non-empty comments are applied. The inner loop stops at the first field
					// whose name equals COLUMN_NAME exactly, so a comment row with no matching
					// field is ignored.
					if(bz != null && !"".equals(bz)){
						for(int i=0;i<tabFldArr.length;i++){
							tabFld = tabFldArr[i];
							if(tabFld.getFieldName().equals(rs.getString(1))){
								tabFld.setLabelStr(bz);
								break;
							}
						}
					}
				}
				rs.close();
			}catch(SQLException e){
				throw new DBException(e);
			}finally{
				this.getConn.closeConnection(con, connCfg);
			}
			return tabFldArr;
		}catch(Exception e){
			AbstractLogger logger = super.getLogger(DBID);
			if(logger != null){
				logger.error(new StringBuilder(200)
						.append("OracleTabInfoDBLoader.super.getTableFields error:").append(e.getMessage())
						.toString());
			}
			// The fallback array is returned as it comes; no comment labels are added to it here.
			return super.getTableFieldsBySql(DBID,schema, tabName);
		}
	}

	/**
	 * 获取指定表的索引信息
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 表索引信息数组
	 */
	@Override
	public TabIndex[] getTableIndexs(final String DBID,final String schema,final String tabName){
		// Reads one row per indexed column from ALL_INDEXES joined to ALL_IND_COLUMNS and folds
		// consecutive rows of the same index into one TabIndex. The ORDER BY on index name, then
		// column position, keeps the rows of one index adjacent and in key order, which the
		// grouping depends on.
		ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		Connection con = this.getConn.getConnection(DBID);
		try{
			ArrayList<TabIndex> lst = new ArrayList<TabIndex>();
			String sql = new StringBuilder(600)
			.append("SELECT B.INDEX_OWNER,B.INDEX_NAME,B.COLUMN_NAME,DESCEND,COLUMN_POSITION,A.INDEX_TYPE,A.TABLE_TYPE,UNIQUENESS ")
			.append("FROM ALL_INDEXES A,ALL_IND_COLUMNS B WHERE A.OWNER=B.INDEX_OWNER ")
			.append("AND A.INDEX_NAME=B.INDEX_NAME AND A.TABLE_NAME='")
			.append(escapeLiteral(tabName.toUpperCase())).append("' ").toString();
			// With no schema, indexes on same-named tables of every owner are returned together.
			if(schema != null && !"".equals(schema)){
				sql += "AND A.TABLE_OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			sql += "ORDER BY B.INDEX_NAME,B.COLUMN_POSITION";
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			String preIndex=null,currIndex=null;
			TabIndex tabIndex = null;
			String cols = null,tmp;
			while(rs.next()){
				currIndex = rs.getString("INDEX_NAME");
				// A new index name closes the previous TabIndex by storing its collected column
				// string, then opens a new one. Its kind, uniqueness and owner come from this
				// first row of the group.
				if(!currIndex.equals(preIndex)){
					preIndex = currIndex;
					if(tabIndex != null){
						tabIndex.setColStr(cols);
					}
					cols = null;
					tabIndex = new TabIndex();
					lst.add(tabIndex);
					tabIndex.setIndexName(currIndex);
					tabIndex.setIndexKind(rs.getString("INDEX_TYPE"));
					tabIndex.setIndexRule(rs.getString("UNIQUENESS"));
					tabIndex.setIndexQualifier(rs.getString("INDEX_OWNER"));
				}
				// Each column is written as its name plus its DESCEND value. For example, rows
				// EMP_ID/ASC and HIRE_DATE/DESC build EMP_ID ASC,HIRE_DATE DESC.
				tmp = new StringBuilder(30)
						.append(rs.getString("COLUMN_NAME")).append(" ")
						.append(rs.getString("DESCEND")).toString();
				if(cols == null){
					cols = tmp;
				}else{
					cols = new StringBuilder(50)
							.append(cols).append(",").append(tmp).toString();
				}
			}
			// The last index never sees a following name change, so its columns are stored here.
			// With no rows, tabIndex stays null and an empty array is returned.
			if(tabIndex != null){
				tabIndex.setColStr(cols);
			}
			rs.close();
			TabIndex[] indexs = new TabIndex[lst.size()];
			return lst.toArray(indexs);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取指定表的触发器列表
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 表触发器数组
	 */
	@Override
	public TabTrigger[] getTableTriggers(final String DBID,final String schema,final String tabName){
		// Builds one TabTrigger per ALL_TRIGGERS row for the upper-cased table name, limited to
		// that table owner when a schema is given.
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			final ArrayList<TabTrigger> lst = new ArrayList<TabTrigger>();
			String sql = new StringBuilder(200)
			.append("SELECT OWNER,TRIGGER_NAME,TRIGGER_TYPE,TRIGGERING_EVENT,REFERENCING_NAMES,WHEN_CLAUSE,STATUS,DESCRIPTION,TRIGGER_BODY")
			.append(" FROM ALL_TRIGGERS WHERE TABLE_NAME='").append(escapeLiteral(tabName.toUpperCase())).append("' ").toString();
			if(schema != null && !"".equals(schema)){
				sql += "AND TABLE_OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			while(rs.next()){
				TabTrigger trigger = new TabTrigger();
				trigger.setSchema(rs.getString("OWNER"));
				trigger.setTriggerName(rs.getString("TRIGGER_NAME"));
				// The create text is CREATE OR REPLACE TRIGGER followed by DESCRIPTION and then
				// TRIGGER_BODY, joined directly with no separator added.
				String triggerSql = new StringBuilder(600)
						.append("CREATE OR REPLACE TRIGGER ").append(rs.getString("DESCRIPTION"))
						.append(rs.getString("TRIGGER_BODY")).toString();
				trigger.setCreateSQL(triggerSql);
				// The STATUS value from ALL_TRIGGERS is stored unchanged as the trigger's
				// validity.
				trigger.setValid(rs.getString("STATUS"));
				lst.add(trigger);
			}
			rs.close();
			TabTrigger[] triggers = new TabTrigger[lst.size()];
			return lst.toArray(triggers);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取指定表的约束列表
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 表约束定义数组
	 */
	@Override
	public TabConstraint[] getTableConstraints(final String DBID,final String schema,final String tabName){
		// Lists every constraint that ALL_CONSTRAINTS holds for the upper-cased table name,
		// filtered on OWNER when a schema is given.
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			final ArrayList<TabConstraint> lst = new ArrayList<TabConstraint>();
			String sql = new StringBuilder(200)
			.append("SELECT OWNER,CONSTRAINT_NAME,CONSTRAINT_TYPE,SEARCH_CONDITION,DELETE_RULE,STATUS,INVALID")
			.append(" FROM ALL_CONSTRAINTS WHERE TABLE_NAME='").append(escapeLiteral(tabName.toUpperCase())).append("' ").toString();
			if(schema != null && !"".equals(schema)){
				sql += "AND OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			while(rs.next()){
				TabConstraint constr = new TabConstraint();
				constr.setConstraintName(rs.getString("CONSTRAINT_NAME"));
				String type = rs.getString("CONSTRAINT_TYPE");
				// The one-letter CONSTRAINT_TYPE is replaced by a readable phrase, e.g. P becomes
				// primary key and R becomes referential integrity. Any letter not listed here is
				// kept as it is.
				if("C".equals(type)){
					type="check constraint on a table";
				}else if("P".equals(type)){
					type="primary key";
				}else if("U".equals(type)){
					type="unique key";
				}else if("R".equals(type)){
					type="referential integrity";
				}else if("V".equals(type)){
					type="with check option, on a view";
				}else if("O".equals(type)){
					type="with read only, on a view";
				}
				// SEARCH_CONDITION is stored as returned, null included.
				String text  = rs.getString("SEARCH_CONDITION");
				constr.setText(text);
				constr.setType(type);
				lst.add(constr);
			}
			rs.close();
			TabConstraint[] cons = new TabConstraint[lst.size()];
			return lst.toArray(cons);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}
	
	/**
	 * Returns one constraint's column names, comma-joined in POSITION order. For example, columns
	 * DEPT_ID then EMP_ID give DEPT_ID,EMP_ID, and no rows give an empty string. It binds owner
	 * and name as VARCHAR parameters, passes no ConnectionCfg and closes nothing, so the caller
	 * keeps ownership of the connection and must call this while it is still open.
	 */
	private String getConstraintCols(final Connection conn,final String owner,final String conName){
		String sql="SELECT COLUMN_NAME FROM ALL_CONS_COLUMNS WHERE OWNER=? AND CONSTRAINT_NAME=? ORDER BY POSITION";
		PreParamStatement ppst = new PreParamStatement(sql,2);
		ppst.setTypeAndData(1, java.sql.Types.VARCHAR, owner);
		ppst.setTypeAndData(2, java.sql.Types.VARCHAR, conName);
		RowSet rs = DBOperImpl.executeAllPreQuery(conn, ppst, null);
		final StringBuffer sbf = new StringBuffer(16);
		try {
			while(rs.next()){
				if(sbf.length()>0){
					sbf.append(",").append(rs.getString(1));
				}else{
					sbf.append(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
		return sbf.toString();
	}

	/**
	 * 获取指定表的参照完整性约束定义数组
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 参照完整性约束定义数组
	 */
	@Override
	public TabForeign[] getTableForeigns(final String DBID,final String schema,final String tabName){
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			final ArrayList<TabForeign> lst = new ArrayList<TabForeign>();
			// Self-join in which A is the foreign key and B is the key it references, matched
			// through A.R_OWNER and A.R_CONSTRAINT_NAME. B.TABLE_NAME is therefore the parent
			// table, and A.TABLE_NAME='...' picks keys defined on this table.
			String sql = new StringBuilder(500)
			.append("SELECT A.OWNER,A.CONSTRAINT_NAME,A.DELETE_RULE,A.STATUS,A.INVALID,")
			.append("A.R_CONSTRAINT_NAME,A.R_OWNER,B.TABLE_NAME ")
			.append("FROM ALL_CONSTRAINTS A,ALL_CONSTRAINTS B WHERE B.OWNER=A.R_OWNER ")
			.append("AND B.CONSTRAINT_NAME=A.R_CONSTRAINT_NAME AND A.TABLE_NAME='")
			.append(escapeLiteral(tabName.toUpperCase())).append("' AND A.CONSTRAINT_TYPE='R' ").toString();
			if(schema != null && !"".equals(schema)){
				sql += "AND A.OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			ResultSet rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			TabForeign forei;
			while(rs.next()){
				forei = new TabForeign();
				forei.setForeignName(rs.getString("CONSTRAINT_NAME"));
				forei.setParentTabName(rs.getString("TABLE_NAME"));
				// The child name is the tabName argument as given, not the upper-cased form used
				// in the query.
				forei.setChildTabName(tabName);
				// Both column lists come from getConstraintCols on the same open connection:
				// parent columns from the referenced key, child columns from this foreign key.
				forei.setParentRefFields(this.getConstraintCols(con,rs.getString("R_OWNER"), rs.getString("R_CONSTRAINT_NAME")));
				forei.setChildRefFields(this.getConstraintCols(con,rs.getString("OWNER"), rs.getString("CONSTRAINT_NAME")));
				forei.setDeleteRule(rs.getString("DELETE_RULE"));
				// The update rule is set to empty text for every key.
				forei.setUpdateRule("");
				lst.add(forei);
			}
			rs.close();
			
			// The second query swaps the roles. B's table must be tabName, so each A row is a
			// foreign key in some other table that points here, and the schema filter moves to
			// A.R_OWNER, the owner of the referenced key. Its results follow the first query's in
			// the same list.
			sql = new StringBuilder(500)
			.append("SELECT A.OWNER,A.CONSTRAINT_NAME,A.DELETE_RULE,A.STATUS,A.INVALID,")
			.append("A.R_CONSTRAINT_NAME,A.R_OWNER,A.TABLE_NAME ")
			.append("FROM ALL_CONSTRAINTS A,ALL_CONSTRAINTS B WHERE B.OWNER=A.R_OWNER ")
			.append("AND B.CONSTRAINT_NAME=A.R_CONSTRAINT_NAME AND B.TABLE_NAME='")
			.append(escapeLiteral(tabName.toUpperCase())).append("' AND A.CONSTRAINT_TYPE='R' ").toString();
			if(schema != null && !"".equals(schema)){
				sql += "AND A.R_OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			// The first result set was already closed. The one connection serves both queries and
			// all the nested getConstraintCols calls until the finally block.
			rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			while(rs.next()){
				forei = new TabForeign();
				forei.setForeignName(rs.getString("CONSTRAINT_NAME"));
				forei.setChildTabName(rs.getString("TABLE_NAME"));
				forei.setParentTabName(tabName);
				forei.setParentRefFields(this.getConstraintCols(con,rs.getString("R_OWNER"), rs.getString("R_CONSTRAINT_NAME")));
				forei.setChildRefFields(this.getConstraintCols(con,rs.getString("OWNER"), rs.getString("CONSTRAINT_NAME")));
				forei.setDeleteRule(rs.getString("DELETE_RULE"));
				forei.setUpdateRule("");
				lst.add(forei);
			}
			rs.close();
			TabForeign[] fors = new TabForeign[lst.size()];
			return lst.toArray(fors);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取指定表的建表SQL,通过查询数据字典拼接出建表语句、主键约束及注释语句
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 返回的创建SQL
	 */
	@Override
	public String getTableDDL(final String DBID,final String schema,final String tabName){
		// Builds a CREATE TABLE script from four dictionary queries run in order: columns, primary
		// key, table comment, then column comments. Each part is appended to one buffer. Schema
		// and table names are upper-cased and written without quotes.
		StringBuffer sbf;
		// schema and tabName are dereferenced before the try, so a null in either throws
		// NullPointerException rather than DBException.
		String upperTab=tabName.toUpperCase(),upperSchema=schema.toUpperCase();
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			sbf = new StringBuffer(500);
			sbf.append(new StringBuilder(100)
					.append("CREATE TABLE ").append(upperSchema).append('.')
					.append(upperTab).append(" (\n").toString());
			// Ordering by COLUMN_ID writes the columns in the table's defined order.
			String sql = new StringBuilder(250)
			.append("SELECT COLUMN_NAME,DATA_TYPE,DATA_LENGTH,DATA_PRECISION,DATA_SCALE,NULLABLE,DATA_DEFAULT,CHAR_LENGTH ")
			.append("FROM ALL_TAB_COLS WHERE TABLE_NAME='")
			.append(escapeLiteral(upperTab)).append("' AND OWNER='").append(escapeLiteral(upperSchema))
			.append("' ORDER BY COLUMN_ID").toString();
			RowSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			String type,len;
			// isFirst places ,\n between column lines but not before the first one.
			boolean isFirst = true;
			// Types in this list get a length in parentheses. The check below treats -1 from
			// indexOfArray as "not in this list".
			String[] strTypes = new String[]{
					"CHAR",
					"VARCHAR",
					"VARCHAR2",
					"NCHAR",
					"NVARCHAR2",
					"RAW"
			};
			while(rs.next()){
				if(isFirst){
					isFirst = false;
				}else{
					sbf.append(",\n");
				}
				sbf.append("\t").append(rs.getString("COLUMN_NAME")).append("\t\t\t\t");
				type=rs.getString("DATA_TYPE").trim();
				// Character and RAW types take DATA_LENGTH (CHAR_LENGTH for NCHAR and NVARCHAR2),
				// for example VARCHAR2(40). Numeric
				// types take precision and scale, so precision 10 and scale 2 give NUMBER(10,2).
				// All other types are written as their bare name.
				if(indexOfArray(strTypes, type) == -1){
					if(type.equals("TIMESTMP")){
						sbf.append("TIMESTAMP");
					}else if(type.equals("LONGVAR")){
						sbf.append("LONG VARCHAR");
					}else if(type.equals("NUMBER") || type.equals("DECIMAL") ||
							type.equals("NUMERIC") || type.equals("DEC")){
						// NUMBER-like types without a precision keep only their scale when one
						// exists, e.g. scale 0 gives NUMBER(*,0). When both precision and scale
						// are null, the bare name is written.
						if(rs.getString("DATA_PRECISION") == null){
							sbf.append(type);
							if(rs.getString("DATA_SCALE") != null){
								sbf.append("(*,").append(rs.getString("DATA_SCALE")).append(')');
							}
						}else{
							// With a precision both values are written, e.g. 10 and 2 give
							// NUMBER(10,2).
							sbf.append(type).append('(').append(rs.getString("DATA_PRECISION"))
								.append(',').append(rs.getString("DATA_SCALE")).append(')');
						}
					}else{
						sbf.append(type);
					}
				}else{
					// NCHAR and NVARCHAR2 take CHAR_LENGTH, a count of characters. The other
					// listed types take DATA_LENGTH, a count of bytes.
					len=(type.equals("NCHAR") || type.equals("NVARCHAR2"))
							? rs.getString("CHAR_LENGTH") : rs.getString("DATA_LENGTH");
					sbf.append(type).append('(').append(len).append(')');
				}
				// DATA_DEFAULT text is trimmed and written after DEFAULT only when something
				// remains.
				String def = rs.getString("DATA_DEFAULT");
				if(def != null && !"".equals(def.trim())){
					sbf.append(" DEFAULT ").append(def.trim());
				}
				// NULLABLE N marks a mandatory column; any other value adds nothing.
				if("N".equals(rs.getString("NULLABLE"))){
					sbf.append(" NOT NULL ");
				}
			}
			rs.close();
			sbf.append("\n);\n");

			// Primary-key columns in POSITION order. Every row carries the same constraint name,
			// because a table has at most one primary key.
			sql = new StringBuilder(300)
			.append("SELECT A.CONSTRAINT_NAME,B.COLUMN_NAME FROM ALL_CONSTRAINTS A,ALL_CONS_COLUMNS B ")
			.append("WHERE A.OWNER=B.OWNER AND A.CONSTRAINT_NAME=B.CONSTRAINT_NAME AND A.TABLE_NAME='")
			.append(escapeLiteral(upperTab)).append("' AND A.OWNER='").append(escapeLiteral(upperSchema))
			.append("' AND A.CONSTRAINT_TYPE='P' ORDER BY B.POSITION").toString();
			rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			
			// The first row supplies the constraint name, and the remaining rows extend the comma
			// list, e.g. ID then VER give PRIMARY KEY (ID,VER). With no rows, no ALTER TABLE is
			// written.
			if(rs.next()){
				final String consName = rs.getString(1);
				String cols = rs.getString(2);
				while(rs.next()){
					cols += ","+rs.getString(2);
				}
				// The constraint name is double-quoted so its stored case is kept exactly.
				sbf.append("ALTER TABLE ").append(upperSchema)
					.append(".").append(upperTab).append(" ADD (")
					.append("CONSTRAINT \"").append(consName).append("\" PRIMARY KEY (");
				sbf.append(cols);
				sbf.append("));\n");
			}
			rs.close();
			// The TABLE_TYPE value (TABLE or VIEW) becomes the keyword of the statement, e.g.
			// COMMENT ON TABLE HR.EMP IS 'Staff';.
			sql = new StringBuilder(180)
			.append("SELECT TABLE_TYPE,COMMENTS FROM ALL_TAB_COMMENTS WHERE TABLE_NAME='")
			.append(escapeLiteral(upperTab)).append("' AND OWNER='").append(escapeLiteral(upperSchema))
			.append("'").toString();
			rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			String bz;
			if(rs.next()){
				bz = rs.getString("COMMENTS");
				if(bz != null && !"".equals(bz)){
					sbf.append("COMMENT ON ")
							.append(rs.getString(1)).append(" ")
							.append(upperSchema).append(".").append(upperTab)
							.append(" IS '").append(escapeLiteral(bz)).append("';\n");
				}
			}
			rs.close();
			sql = new StringBuilder(160)
			.append("SELECT COLUMN_NAME,COMMENTS FROM ALL_COL_COMMENTS WHERE TABLE_NAME='")
			.append(escapeLiteral(upperTab)).append("' AND OWNER='").append(escapeLiteral(upperSchema))
			.append("'").toString();
			rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			// One COMMENT ON COLUMN line is written for each column with a non-empty comment;
			// empty or null comments are skipped.
			while(rs.next()){
				bz = rs.getString("COMMENTS");
				if(bz != null && !"".equals(bz)){
					sbf.append("COMMENT ON COLUMN ")
							.append(upperSchema).append(".").append(upperTab).append(".")
							.append(rs.getString(1)).append(" IS '").append(escapeLiteral(bz)).append("';\n");
				}
			}
			rs.close();
			return sbf.toString();
		}catch(Exception e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取指定表的被其他表参照的完整性约束信息的SQL语句
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 返回的建完整性约束的SQL语句
	 */
	@Override
	public String getChildTableForeignDDL(final String DBID,final String schema,final String tabName){
		// Produces ALTER TABLE ... ADD FOREIGN KEY statements for other tables whose keys
		// reference this one. It uses the same reverse self-join as the second query in
		// getTableForeigns.
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			String sql = new StringBuilder(500)
			.append("SELECT A.OWNER,A.CONSTRAINT_NAME,A.DELETE_RULE,A.STATUS,A.INVALID,")
			.append("A.R_CONSTRAINT_NAME,A.R_OWNER,A.TABLE_NAME ")
			.append("FROM ALL_CONSTRAINTS A,ALL_CONSTRAINTS B WHERE B.OWNER=A.R_OWNER ")
			.append("AND B.CONSTRAINT_NAME=A.R_CONSTRAINT_NAME AND B.TABLE_NAME='")
			.append(escapeLiteral(tabName.toUpperCase())).append("' AND A.CONSTRAINT_TYPE='R' ").toString();
			if(schema != null && !"".equals(schema)){
				sql += "AND A.R_OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			ResultSet rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			StringBuffer sbf = new StringBuffer(200);
			while(rs.next()){
				// Each statement names the child from the row's OWNER and TABLE_NAME. For example:
				// ALTER TABLE HR.EMP ADD (CONSTRAINT "FK_DEPT" FOREIGN KEY (DEPT_ID) REFERENCES
				// HR.DEPT(ID));
				sbf.append("ALTER TABLE ").append(rs.getString("OWNER"))
					.append(".").append(rs.getString("TABLE_NAME")).append("\n\t");
				sbf.append("ADD (CONSTRAINT \"").append(rs.getString("CONSTRAINT_NAME")).append("\" FOREIGN KEY (");
				// getConstraintCols runs on the same connection while rs is still being read.
				sbf.append(this.getConstraintCols(con,rs.getString("OWNER"),rs.getString("CONSTRAINT_NAME")));
				sbf.append(")\n");
				// The referenced table is written as the tabName argument, not the upper-cased
				// form used in the query.
				sbf.append("\t\tREFERENCES ").append(rs.getString("R_OWNER")).append('.').append(tabName).append("(");
				sbf.append(this.getConstraintCols(con,rs.getString("R_OWNER"), rs.getString("R_CONSTRAINT_NAME")));
				sbf.append(")");
				// Only a CASCADE delete rule adds text; any other DELETE_RULE value adds nothing.
				if("CASCADE".equals(rs.getString("DELETE_RULE"))){
					sbf.append(" ON DELETE CASCADE");
				}
				sbf.append(");\n");
			}
			rs.close();
			return sbf.toString();
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	
	/**
	 * 获取指定表的参照完整性约束信息的SQL语句
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 返回的建完整性约束的SQL语句
	 */
	@Override
	public String getTableForeignDDL(final String DBID,final String schema,final String tabName){
		// Produces ALTER TABLE ... ADD FOREIGN KEY statements for the keys defined on this table.
		// Each one references the parent named by R_OWNER and B.TABLE_NAME of its row.
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			String sql = new StringBuilder(500)
			.append("SELECT A.OWNER,A.CONSTRAINT_NAME,A.DELETE_RULE,A.STATUS,A.INVALID,")
			.append("A.R_CONSTRAINT_NAME,A.R_OWNER,B.TABLE_NAME ")
			.append("FROM ALL_CONSTRAINTS A,ALL_CONSTRAINTS B WHERE B.OWNER=A.R_OWNER ")
			.append("AND B.CONSTRAINT_NAME=A.R_CONSTRAINT_NAME AND A.TABLE_NAME='")
			.append(escapeLiteral(tabName.toUpperCase())).append("' AND A.CONSTRAINT_TYPE='R' ").toString();
			if(schema != null && !"".equals(schema)){
				sql += "AND A.OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			ResultSet rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			StringBuffer sbf = new StringBuffer(200);
			while(rs.next()){
				// The child table name is written from schema and tabName exactly as passed; only
				// when no schema is given is the owner taken from the dictionary row.
				sbf.append("ALTER TABLE ").append(schema != null && !"".equals(schema) ? schema : rs.getString("OWNER"))
					.append(".").append(tabName).append("\n\t");
				sbf.append("ADD (CONSTRAINT \"")
					.append(rs.getString("CONSTRAINT_NAME")).append("\" FOREIGN KEY (");
				// Child columns come from this foreign key, parent columns from the key it
				// references; both use the open connection.
				sbf.append(this.getConstraintCols(con,rs.getString("OWNER"),rs.getString("CONSTRAINT_NAME")));
				sbf.append(")\n");
				sbf.append("\t\tREFERENCES ").append(rs.getString("R_OWNER")).append('.')
					.append(rs.getString("TABLE_NAME")).append("(");
				sbf.append(this.getConstraintCols(con,rs.getString("R_OWNER"), rs.getString("R_CONSTRAINT_NAME")));
				sbf.append(")");
				// As in the child version, only CASCADE appends ON DELETE CASCADE.
				if("CASCADE".equals(rs.getString("DELETE_RULE"))){
					sbf.append(" ON DELETE CASCADE");
				}
				sbf.append(");\n");
			}
			rs.close();
			return sbf.toString();
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取指定表的索引的SQL语句
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 表名称
	 * @return 返回的创建索引SQL
	 */
	@Override
	public String getTableIndexDDL(final String DBID,final String schema,final String tabName){
		// Emits one CREATE [UNIQUE] INDEX statement per index, grouping the ordered rows the way
		// getTableIndexs does. An index's column list is written only when the next index begins
		// or after the loop, so each statement is completed one step late.
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			String sql = new StringBuilder(600)
			.append("SELECT B.INDEX_OWNER,B.INDEX_NAME,B.COLUMN_NAME,DESCEND,COLUMN_POSITION,A.INDEX_TYPE,A.TABLE_TYPE,UNIQUENESS,A.TABLE_OWNER ")
			.append("FROM ALL_INDEXES A,ALL_IND_COLUMNS B WHERE A.OWNER=B.INDEX_OWNER ")
			.append("AND A.INDEX_NAME=B.INDEX_NAME AND A.TABLE_NAME='")
			.append(escapeLiteral(tabName.toUpperCase())).append("' ").toString();
			if(schema != null && !"".equals(schema)){
				sql += "AND A.TABLE_OWNER='"+escapeLiteral(schema.toUpperCase())+"' ";
			}
			sql += "ORDER BY B.INDEX_NAME,B.COLUMN_POSITION";
			RowSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			StringBuffer sbf = new StringBuffer(200);
			
			String preIndex=null,currIndex=null;
			String cols = null,tmp;
			while(rs.next()){
				currIndex = rs.getString("INDEX_NAME");
				// On a new name, the pending column list closes the previous statement, and then
				// the header of the next statement is written.
				if(!currIndex.equals(preIndex)){
					preIndex = currIndex;
					if(cols != null){
						sbf.append("(").append(cols).append(");\n");
					}
					cols = null;
					sbf.append("CREATE ");
					// UNIQUENESS equal to UNIQUE adds the keyword; any other value leaves a plain
					// index.
					if("UNIQUE".equals(rs.getString("UNIQUENESS"))){
						sbf.append("UNIQUE ");
					}
					sbf.append("INDEX ").append(rs.getString("INDEX_OWNER"))
						.append(".").append(currIndex);
					// The indexed table is named from schema and tabName as passed when a schema
					// is given, otherwise from the row's TABLE_OWNER.
					sbf.append(" ON ").append(schema != null && !"".equals(schema) ? schema : rs.getString("TABLE_OWNER"))
						.append(".").append(tabName);
				}
				// For example, index EMP_IX on NAME ASC and AGE DESC ends up as CREATE INDEX
				// HR.EMP_IX ON HR.EMP(NAME ASC,AGE DESC);
				tmp = new StringBuilder(30)
						.append(rs.getString("COLUMN_NAME")).append(" ")
						.append(rs.getString("DESCEND")).toString();
				if(cols == null){
					cols = tmp;
				}else{
					cols = new StringBuilder(50)
							.append(cols).append(",").append(tmp).toString();
				}
			}
			// Closes the final statement; with no index rows the result is an empty string.
			if(cols != null){
				sbf.append("(").append(cols).append(");\n");
			}
			rs.close();
			return sbf.toString();
		}catch(Exception e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 取得视图定义信息
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param tabName 视图名称
	 * @return 创建视图SQL
	 */
	@Override
	public String getViewDDL(final String DBID,final String schema,final String tabName){
		// Reads the stored view query from ALL_VIEWS.TEXT and prefixes it with CREATE OR REPLACE
		// VIEW plus the upper-cased owner and name. It returns null when no such view exists. Both
		// schema and tabName are required.
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			String upperTab=tabName.toUpperCase(),upperSchema=schema.toUpperCase(),sql;
			sql = new StringBuilder(100)
			.append("SELECT TEXT FROM ALL_VIEWS WHERE OWNER='")
			.append(escapeLiteral(upperSchema)).append("' AND VIEW_NAME='").append(escapeLiteral(upperTab))
			.append("'").toString();
			ResultSet rs=DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			String  str;
			if(rs.next()){
				str=rs.getString(1);
			}else{
				return null;
			}
			return new StringBuilder(160)
				.append("CREATE OR REPLACE VIEW ").append(upperSchema).append(".")
				.append(upperTab).append(" AS \r\n").append(str).toString();
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取指定存储过程或函数定义的SQL语句
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param procOrFuncName 存储过程或函数名称
	 * @param isProc 是否为存储过程
	 * @return 返回指定的存储过程或函数创建的SQL语句
	 */
	@Override
	public String getProcOrFuncDDL(final String DBID,final String schema,final String procOrFuncName,final boolean isProc){
		// Asks dbms_metadata.get_ddl for the object's DDL, with PROCEDURE or FUNCTION chosen by
		// isProc. The name and schema are passed as given, without upper-casing.
		String sql = new StringBuilder(100)
				.append("select dbms_metadata.get_ddl('").append(isProc?"PROCEDURE":"FUNCTION")
				.append("','").append(escapeLiteral(procOrFuncName)).append("','").append(escapeLiteral(schema))
				.append("') FROM DUAL").toString();
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			final StringBuffer sbf = new StringBuffer(512);
			String ddl;
			while(rs.next()){
				ddl = rs.getString(1);
				// Text without any CRLF has every LF turned into CRLF, while text that already has
				// CRLF is kept as is, so the output uses CRLF line endings.
				if(ddl.indexOf("\r\n") == -1){
					ddl = ddl.replace("\n", "\r\n");
				}
				// When more than one row comes back, a dashed line separates the texts; the first
				// text gets no separator.
				if(sbf.length() > 0){
					sbf.append("\r\n----------------------\r\n");
				}
				sbf.append(ddl);
			}
			rs.close();
			return sbf.toString();
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	/**
	 * 获取函数列表,可以指定schema、函数名称模式
	 * @param DBID 数据库标识
	 * @param schemaArr schema列表
	 * @param funcPatternArr 函数名称列表
	 * @return 返回的创建函数信息数组
	 */
	@Override
	public StoreProcOrFunc[] getFunctions(final String DBID,final String[] schemaArr,final String[] funcPatternArr){
		// The filter starts with OBJECT_TYPE='FUNCTION' and ANDs optional owner and name groups.
		// Each group is an OR list that uses LIKE for values containing % and = otherwise. For
		// example, owners {HR} give OBJECT_TYPE='FUNCTION' AND (OWNER= 'HR' ).
		String strCondition = "OBJECT_TYPE='FUNCTION' ";
		if(schemaArr != null && schemaArr.length >0){
			strCondition += "AND (";
			for(int i=0;i<schemaArr.length;i++){
				if(i > 0){
					strCondition += "OR ";
				}
				if(schemaArr[i].indexOf('%') != -1){
					strCondition += "OWNER LIKE '"+escapeLiteral(schemaArr[i])+"' ";
				}else{
					strCondition += "OWNER= '"+escapeLiteral(schemaArr[i])+"' ";
				}
			}
			strCondition += ") ";
		}
		if(funcPatternArr != null && funcPatternArr.length > 0){
			strCondition += "AND (";
			for(int i=0;i<funcPatternArr.length;i++){
				if(i > 0){
					strCondition += "OR ";
				}
				if(funcPatternArr[i].indexOf('%') != -1){
					strCondition += "OBJECT_NAME LIKE '"+escapeLiteral(funcPatternArr[i])+"' ";
				}else{
					strCondition += "OBJECT_NAME= '"+escapeLiteral(funcPatternArr[i])+"' ";
				}
			}
			strCondition += ") ";
		}
		// No ORDER BY is added, so rows come back in whatever order the database returns them.
		String sql = new StringBuilder(160).append("select OWNER,OBJECT_NAME from ALL_OBJECTS where ")
				.append(strCondition).toString();
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			final ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			final ArrayList<StoreProcOrFunc> lst = new ArrayList<StoreProcOrFunc>();
			StoreProcOrFunc info;
			while(rs.next()){
				info = new StoreProcOrFunc();
				// Every entry is marked as a function, not a procedure.
				info.setStoreProc(false);
				info.setSchemaName(rs.getString("OWNER"));
				info.setObjName(rs.getString("OBJECT_NAME"));
				lst.add(info);
			}
			rs.close();
			final StoreProcOrFunc[] tabInfos = new StoreProcOrFunc[lst.size()];
			return lst.toArray(tabInfos);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}
	
	/**
	 * 获取指定序列定义的SQL语句
	 * @param DBID 数据库标识
	 * @param schema schema名称
	 * @param seqName 序列名称
	 * @return 返回指定的序列创建的SQL语句
	 */
	@Override
	public String getSequenceDDL(final String DBID,final String schema,final String seqName){
		// Same flow as getProcOrFuncDDL, with the object type fixed to SEQUENCE and the names
		// passed as given.
		String sql = new StringBuilder(100)
				.append("select dbms_metadata.get_ddl('SEQUENCE','").append(escapeLiteral(seqName))
				.append("','").append(escapeLiteral(schema))
				.append("') FROM DUAL").toString();
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			final ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			final StringBuffer sbf = new StringBuffer(512);
			String ddl;
			while(rs.next()){
				ddl = rs.getString(1);
				// Line endings are normalised to CRLF exactly as in getProcOrFuncDDL.
				if(ddl.indexOf("\r\n") == -1){
					ddl = ddl.replace("\n", "\r\n");
				}
				if(sbf.length() > 0){
					sbf.append("\r\n----------------------\r\n");
				}
				sbf.append(ddl);
			}
			rs.close();
			return sbf.toString();
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}

	
	/**
	 * 获取序列列表,可以指定schema
	 * @param DBID 数据库标识
	 * @param schemaArr schema列表
	 * @return 返回的序列对象数组
	 */
	@Override
	public DBSequence[] getSequences(final String DBID,final String[] schemaArr){
		// Same owner filter scheme as getFunctions, applied to SEQUENCE objects; no name filter is
		// offered.
		String strCondition = " OBJECT_TYPE='SEQUENCE' ";
		if(schemaArr != null && schemaArr.length >0){
			strCondition += "AND (";
			for(int i=0;i<schemaArr.length;i++){
				if(i > 0){
					strCondition += "OR ";
				}
				if(schemaArr[i].indexOf('%') != -1){
					strCondition += "OWNER LIKE '"+escapeLiteral(schemaArr[i])+"' ";
				}else{
					strCondition += "OWNER= '"+escapeLiteral(schemaArr[i])+"' ";
				}
			}
			strCondition += ") ";
		}
		// The condition follows where directly, with no ORDER BY.
		String sql = new StringBuilder(160).append("select OWNER,OBJECT_NAME from ALL_OBJECTS where ")
				.append(strCondition).toString();
		final ConnectionCfg connCfg = this.getConn.getConnectionCfg(DBID);
		final Connection con = this.getConn.getConnection(DBID);
		try{
			final ResultSet rs = DBOperImpl.executeAllPreQuery(con, PreParamStatement.newInstance(sql), connCfg);
			final ArrayList<DBSequence> lst = new ArrayList<DBSequence>();
			DBSequence info;
			while(rs.next()){
				// Each ALL_OBJECTS row becomes one DBSequence holding only the owner and the name.
				info = new DBSequence();
				info.setSchemaName(rs.getString("OWNER"));
				info.setObjName(rs.getString("OBJECT_NAME"));
				lst.add(info);
			}
			rs.close();
			final DBSequence[] tabInfos = new DBSequence[lst.size()];
			return lst.toArray(tabInfos);
		}catch(SQLException e){
			throw new DBException(e);
		}finally{
			this.getConn.closeConnection(con, connCfg);
		}
	}
}
