package com.syvalor.dboperate.sqlwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.DbTestEnv;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExecSqlActionTest {

	static class RecordAction implements ExecSqlAction {
		final List<String> events = new ArrayList<String>();

		public boolean beforeExecSql(Statement statement, String sql, Object[] paramArr) {
			events.add("before:" + sql);
			return true;
		}

		public void afterExecSql(Statement statement, String sql, long cost, Object[] paramArr) {
			events.add("after:" + sql);
		}

		public boolean onException(Statement statement, String sql, Object[] paramArr, Throwable e) {
			events.add("error:" + sql);
			return false;
		}
	}

	@Test
	public void execSqlActionOnConnectionCfgSeesEachStatement() {
		DBConnectFactory f = DbTestEnv.newFactory("dbhook");
		try {
			RecordAction action = new RecordAction();
			f.getConnectionCfg("dbhook").setExecSqlAction(action);
			DBOper op = new DBOperImpl(f);
			assertEquals("5", op.getFirstValueFromQuery("SELECT 5", true, null));
			assertEquals(0, op.executeSQL("SET @db_hook = 1"));
			assertEquals("[before:executeQuery, after:executeQuery, before:executeUpdate, after:executeUpdate]",
					action.events.toString());
		} finally {
			f.close();
		}
	}

	@Test
	public void filterSqlActionRewritesSql() throws Exception {
		try (Connection orig = DriverManager.getConnection(DbTestEnv.url(), DbTestEnv.user(), DbTestEnv.pwd())) {
			ConnectionWrapper conn = new ConnectionWrapper(orig);
			RecordAction action = new RecordAction();
			conn.setExecSqlAction(action);
			conn.setFilterSqlAction(sql -> sql.replace("T_DB_VIEW", "(SELECT 7 AS V) t"));
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT V FROM T_DB_VIEW")) {
				assertTrue(rs.next());
				assertEquals(7, rs.getInt(1));
			}
			try (ResultSet rs = conn.prepareStatement("SELECT V+1 FROM T_DB_VIEW").executeQuery()) {
				assertTrue(rs.next());
				assertEquals(8, rs.getInt(1));
			}
			assertEquals("before:executeQuery", action.events.get(0));
		}
	}

	/** A call that the hooks veto or whose error they swallow counts no rows and has no result set. */
	@Test
	public void vetoedOrSwallowedCallsReturnNoCount() throws Exception {
		try (Connection orig = DriverManager.getConnection(DbTestEnv.url(), DbTestEnv.user(), DbTestEnv.pwd())) {
			ConnectionWrapper conn = new ConnectionWrapper(orig);
			conn.setExecSqlAction(new RecordAction() {
				public boolean beforeExecSql(Statement statement, String sql, Object[] paramArr) {
					return !"execute".equals(sql);
				}

				public boolean onException(Statement statement, String sql, Object[] paramArr, Throwable e) {
					return true;
				}
			});
			try (Statement st = conn.createStatement()) {
				assertEquals(false, st.execute("SET @db_hook = 2"));
				assertEquals(0, st.executeUpdate("NO SUCH SQL"));
				assertEquals(0, st.executeUpdate("NO SUCH SQL", Statement.RETURN_GENERATED_KEYS));
			}
		}
	}
}
