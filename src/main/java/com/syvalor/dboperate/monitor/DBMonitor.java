package com.syvalor.dboperate.monitor;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBOper;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.sql.RowSet;

/**
 * Prints what the database server itself reports about its sessions and the statements run on it.
 * One subclass a dbProduct; getDBMonitor returns null for a product without one.
 * The queries run through the DBOper that asks for the monitor.
 */
public abstract class DBMonitor {

	protected final DBOper dbOper;

	protected DBMonitor(DBOper dbOper) {
		this.dbOper = dbOper;
	}

	public static DBMonitor getDBMonitor(ConnectionCfg connCfg, DBOper dbOper) {
		if (ConnectionCfg.DBPRODUCT_MYSQL.equals(connCfg.getDbProduct())) {
			return new MySqlMonitor(dbOper);
		}
		return null;
	}

	public abstract void printMonitorInfo(String DBID, Writer writer) throws IOException;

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
		MySqlMonitor(DBOper dbOper) {
			super(dbOper);
		}

		@Override
		public void printMonitorInfo(String DBID, Writer writer) throws IOException {
			printRowSet("processlist:", dbOper.executeAllQuery(DBID, "SHOW FULL PROCESSLIST"), writer);
			printRowSet("status:", dbOper.executeAllQuery(DBID,
					"SHOW GLOBAL STATUS WHERE Variable_name IN ('Uptime','Threads_connected','Questions','Slow_queries',"
					+ "'Com_select','Com_insert','Com_update','Com_delete','Com_commit','Com_rollback')"), writer);
		}
	}
}
