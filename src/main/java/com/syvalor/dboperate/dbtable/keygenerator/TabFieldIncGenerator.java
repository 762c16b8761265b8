/*
 * Produces the next key as the current maximum of a table column plus one, given a three-element
 * String array of DBID, table and column. The one-argument form borrows a connection for the DBID,
 * delegates to the Connection form and closes the connection afterwards. The table is prefixed
 * with the DBID's default schema unless the name already contains a dot or the schema is null or
 * empty.
 */
package com.syvalor.dboperate.dbtable.keygenerator;

import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.util.obj.ObjFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 
 * 功能说明：取表字段当前最大值加1作为主键<br>
 */
public class TabFieldIncGenerator implements IdentifierGenerator {
	TabFieldIncGenerator() {
		getConn = (GetConnection)ObjFactory.getInstance()
		.getObjectByKey("GetConnectionImpl");
	}
	
	private GetConnection getConn;
	public  long generateLong(Serializable obj) {
		String[] ss = checkParam(obj);
		Connection conn = getConn.getConnection(ss[0]);
		try {
			// The original argument is passed on, so checkParam validates it a second time in the
			// Connection overload.
			return generateLong(conn,obj);
		} finally {
			getConn.closeConnection(conn,getConn.getConnectionCfg(ss[0]));				
		}
	}
	private String[] checkParam(Serializable obj) {		
		if (obj instanceof String[]) {
			String[] ss = (String[])obj;
			if  (ss.length == 3)
				return ss;			
		}
		throw new RuntimeException("请传入String数组类型且要3个元素(DBID,table,column)");			
	}
	
	/**
	 * Uses the caller's connection and does not close it.
	 */
	public  long generateLong(Connection conn, Serializable obj) {
		String[] ss = checkParam(obj);
		String fullTabName;
		if (ss[1].indexOf('.') == -1){
			String schema = getConn.getDftSchema(ss[0]);
			if(schema == null || "".equals(schema)){
				fullTabName = ss[1];
			}else{
				fullTabName = new StringBuilder(schema).append('.').append(ss[1]).toString();
			}
		}else{
			fullTabName = ss[1];
		}
		String sql=new StringBuilder("select max(").append(ss[2])
		.append(") from ").append(fullTabName).toString();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			long next;
			if (rs.next()) {		
				// getLong returns 0 for SQL NULL, so wasNull is what sends an empty table to 1.
				// Example: max 41 gives 42, and an empty table gives 1.
				next = rs.getLong(1) + 1;
				if (rs.wasNull()) next = 1;				
			} else
				next = 1;
			// Closed here and again in finally; repeated close on JDBC objects has no effect, and
			// errors in finally are ignored.
			rs.close();
			st.close();
			return next;
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			try { if (rs != null) rs.close(); } catch (SQLException e) { }
			try { if (st != null) st.close(); } catch (SQLException e) { }
		}
	}
	public String generate(Serializable obj) {
		return String.valueOf(generateLong(obj));
	}
	public String generate(Connection conn, Serializable obj) {
		return String.valueOf(generateLong(conn, obj));
	}

}
