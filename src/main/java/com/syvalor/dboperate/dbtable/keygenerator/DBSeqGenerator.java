/*
 * Fetches the next value of a database sequence, given a two-element String array of DBID and
 * sequence name. generateLong(Serializable) opens a connection for the DBID and closes it
 * afterwards, while the Connection overloads use the caller's connection and leave it open. doImpl
 * looks up the DBID's default schema and connection config. getDBNextSeqValue then picks
 * product-specific SQL, runs it and logs how long it took.
 */
package com.syvalor.dboperate.dbtable.keygenerator;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * 功能说明：数据库序列生成<br>
 */
public class  DBSeqGenerator implements IdentifierGenerator {
	/**
	 * The GetConnection used for connections, schemas and configs is looked up from ObjFactory
	 * under the key "GetConnectionImpl".
	 */
	DBSeqGenerator() {
		getConn = (GetConnection) ObjFactory.getInstance().getObjectByKey(
				"GetConnectionImpl");
	}

	private GetConnection getConn;

	/**
	 * A null argument, a non-String[] argument or an array of any other length all reach the
	 * RuntimeException.
	 */
	private String[] checkParam(Serializable obj) {
		if (obj instanceof String[]) {
			final String[] ss = (String[]) obj;
			if (ss.length == 2)
				return ss;
		}
		throw new RuntimeException("请传入String数组类型且要2个元素(DBID,seqName)");
	}

	public long generateLong(Serializable obj) {
		final String[] ss = checkParam(obj);
		final Connection conn = getConn.getConnection(ss[0]);
		try {

			return doImpl(ss[0], conn, ss);
		} finally {
			// Runs in finally, so the borrowed connection is closed even when the query throws.
			getConn.closeConnection(conn, getConn.getConnectionCfg(ss[0]));
		}
	}

	//获取DB2采用的SQL方法
	private String getDB2NextSeqSql(String schema, String seqName){
		// A dotted sequence name counts as already qualified, so no schema is added. Example:
		// schema APP and S1 give VALUES (NEXTVAL FOR APP.S1), while X.S1 stays X.S1. The same rule
		// holds for the Oracle and H2 forms.
		if(seqName.indexOf('.') != -1 || schema == null || "".equals(schema)){
			return new StringBuilder("VALUES (NEXTVAL FOR ")
			.append(seqName).append(")").toString();
		}else{
			return new StringBuilder("VALUES (NEXTVAL FOR ")
			.append(schema).append(".").append(seqName)
			.append(")").toString();
		}
	}
	
	//获取ORACLE采用的SQL方法
	private String getOracleNextSeqSql(String schema, String seqName){
		if(seqName.indexOf('.') != -1 || schema == null || "".equals(schema)){
			return new StringBuilder("SELECT ")
			.append(seqName).append(".NEXTVAL FROM DUAL").toString();
		}else{
			return new StringBuilder("SELECT ")
			.append(schema).append(".").append(seqName)
			.append(".NEXTVAL FROM DUAL").toString();
		}
	}
	
	//获取H2采用的SQL方法
	private String getH2NextSeqSql(String schema, String seqName){
		if(seqName.indexOf('.') != -1 || schema == null || "".equals(schema)){
			return new StringBuilder("VALUES (NEXT VALUE FOR ")
			.append(seqName).append(")").toString();
		}else{
			return new StringBuilder("VALUES (NEXT VALUE FOR ")
			.append(schema).append(".").append(seqName).append(")").toString();
		}
	}
	
	/**
	 * The product name is matched case-sensitively against DB2, ORACLE, H2 and MYSQL. Any other value,
	 * including null, throws.
	 */
	private String getNextSeqSql(String schema, String seqName, String dbProduct){
		if("DB2".equals(dbProduct)){
			return getDB2NextSeqSql(schema, seqName);
		}else if("ORACLE".equals(dbProduct)){
			return getOracleNextSeqSql(schema, seqName);
		}else if("H2".equals(dbProduct) || "MYSQL".equals(dbProduct)){
			// MariaDB's sequences take H2's SQL; MySQL has none and answers with an SQL error.
			return getH2NextSeqSql(schema, seqName);
		}else{
			throw new IllegalArgumentException("unsupported db product:"+dbProduct);
		}
	}
	
	/**
	 * <pre> getDBNextSeqValue,  获取数据库下个序列值</pre>
	 * @param conn 数据库链接
	 * @param schema 数据库schema
	 * @param seqName 序列名称（必须）
	 * @param connCfg 数据库连接配置
	 * @return 下个序列值
	 */
	public long getDBNextSeqValue(final Connection conn,final String schema, final String seqName,ConnectionCfg connCfg) {
		long nextValue = 0;
		if (seqName == null || (seqName == null || seqName.equals("")))
			throw new DBException("seqName must not be null!");
		
		// The product comes from the connection config; an unmatched product throws here, before
		// any statement is created.
		final String sql = getNextSeqSql(schema, seqName, connCfg.getDbProduct());

		Statement stat = null;
		ResultSet rs = null;
		
		// The timing starts before the statement is created, so the logged cost includes statement
		// creation, the query and reading the first row.
		long startTime = System.currentTimeMillis();
		stat = DBOperImpl.newStatement(conn, 10, connCfg);
		try {
			
			rs = stat.executeQuery(sql);
			int cost = 0;
			if (rs.next()) {
				nextValue = rs.getLong(1);
				cost = (int)(System.currentTimeMillis() - startTime);
				AbstractLogger logger = connCfg.getSqlLogger();
				if (logger != null) {
					// isWarnLog decides between a warn entry and an info entry, and the info entry
					// is written only when the logger has INFO enabled.
					if (connCfg.isWarnLog(cost, 0)) {
						logger.warn("get next sequence(" + seqName + ") value,cost:" + cost);
					} else if (logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
						logger.info("get next sequence(" + seqName + ") value,cost:" + cost);
					}					
				}				
				return nextValue;
			}
			
			// An empty result set is turned into an SQLException so that it is wrapped as a
			// DBException, the same way as driver errors.
			throw new SQLException("can't get next sequence value:" + seqName);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			// Errors from closing are swallowed so they cannot replace the returned value or the
			// DBException being thrown.
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
			if (stat != null)
				try {
					stat.close();
				} catch (SQLException e) {
				}
		}

	}

	private long doImpl(final String DBID, final Connection conn,
			final String[] ss) {
		final String schema = getConn.getDftSchema(ss[0]);
		final String seqName = ss[1];
		return getDBNextSeqValue(conn, schema, seqName,
				getConn.getConnectionCfg(DBID));
	}

	/**
	 * The caller owns conn; it is neither opened nor closed here.
	 */
	public long generateLong(Connection conn, Serializable obj) {
		final String[] ss = checkParam(obj);
		return doImpl(ss[0], conn, ss);
	}

	public String generate(Connection conn, Serializable obj) {
		return String.valueOf(generateLong(conn, obj));
	}

	public String generate(Serializable obj) {
		return String.valueOf(generateLong(obj));
	}

}
