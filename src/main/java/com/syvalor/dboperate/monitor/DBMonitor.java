package com.syvalor.dboperate.monitor;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBOper;
import com.syvalor.util.obj.ObjFactory;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.sql.RowSet;

/**
 * Prints what the database server itself reports about its sessions and the statements run on it.
 * One subclass a dbProduct; getDBMonitor returns null for a product without one.
 * The queries run through the DBOper of ObjFactory key "DBOper".
 */
public abstract class DBMonitor {

	public static DBMonitor getDBMonitor(ConnectionCfg connCfg) {
		if (ConnectionCfg.DBPRODUCT_MYSQL.equals(connCfg.getDbProduct())) {
			return new MySqlMonitor();
		}
		return null;
	}

	public abstract void printMonitorInfo(String DBID, Writer writer) throws IOException;

	protected DBOper getDBOper() {
		return (DBOper) ObjFactory.getInstance().getObjectByKey(DBOper.DEFAULT_KEYNAME);
	}

	/**
	 * Writes a RowSet as a title line, a line of column names and one line a row, tab separated.
	 */
	protected static void printRowSet(String title, RowSet rs, Writer writer) throws IOException {
		try {
			writer.append(title).append("\r\n");
			int colCnt = rs.getMetaData().getColumnCount();
			for (int i = 1; i <= colCnt; i++) {
				writer.append(i > 1 ? "\t" : "").append(rs.getMetaData().getColumnLabel(i));
			}
			writer.append("\r\n");
			rs.beforeFirst();
			while (rs.next()) {
				for (int i = 1; i <= colCnt; i++) {
					writer.append(i > 1 ? "\t" : "").append(String.valueOf(rs.getString(i)));
				}
				writer.append("\r\n");
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * MySQL / MariaDB: the sessions with the statement each runs, and the server's statement counters.
	 */
	static class MySqlMonitor extends DBMonitor {
		@Override
		public void printMonitorInfo(String DBID, Writer writer) throws IOException {
			DBOper dbOper = getDBOper();
			printRowSet("processlist:", dbOper.executeAllQuery(DBID, "SHOW FULL PROCESSLIST"), writer);
			printRowSet("status:", dbOper.executeAllQuery(DBID,
					"SHOW GLOBAL STATUS WHERE Variable_name IN ('Uptime','Threads_connected','Questions','Slow_queries',"
					+ "'Com_select','Com_insert','Com_update','Com_delete','Com_commit','Com_rollback')"), writer);
		}
	}
}
