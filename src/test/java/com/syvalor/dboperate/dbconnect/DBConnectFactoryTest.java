package com.syvalor.dboperate.dbconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.DbTestEnv;
import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;

import java.sql.Connection;

import org.junit.Test;

public class DBConnectFactoryTest {

	@Test
	public void poolReusesReturnsAndMonitorClosesIdle() throws Exception {
		DBConnectFactory f = DbTestEnv.newFactory("dbpool");
		try {
			ConnectionCfg cfg = f.getConnectionCfg("dbpool");
			Connection c1 = f.getConnection();
			Connection c2 = f.getConnection();
			assertNotSame(c1, c2);
			f.closeConnection(c1, cfg);
			f.closeConnection(c2, cfg);
			assertTrue(c1.isValid(2));
			// a returned connection is handed out again
			Connection c3 = f.getConnection();
			assertTrue(c3 == c1 || c3 == c2);
			assertEquals("1", new DBOperImpl(f).getFirstValueFromQuery("SELECT 1", true, null));
			f.closeConnection(c3, cfg);

			// the pool monitor is scheduled with the first connection; idle connections go after
			// keepTimeMin (2) runs
			AbstractTask monitor = BackgroundTaskMgr.getDefaultInstance().getTask("DBConnectMonitor" + f.hashCode());
			assertNotNull(monitor);
			for (int i = 0; i < 3; i++) {
				monitor.doIt();
			}
			assertTrue(c1.isClosed() && c2.isClosed());
			Connection c4 = f.getConnection();
			assertTrue(c4 != c1 && c4 != c2 && c4.isValid(2));
			f.closeConnection(c4, cfg);
		} finally {
			f.close();
		}
		try {
			f.getConnection();
			fail();
		} catch (DBException e) {
			assertTrue(e.getMessage().contains("stopped"));
		}
	}

	@Test
	public void failedConnectionSetupLeavesNoConnectionInUse() {
		DBConnectFactory f = DbTestEnv.newFactory("dbfailsetup");
		try {
			ConnectionCfg cfg = f.getConnectionCfg("dbfailsetup");
			cfg.setTestSql("SELECT NO_SUCH_COLUMN");
			cfg.setTryNewConnCnt(2);
			try {
				f.getConnection();
				fail();
			} catch (DBException e) {
			}
			assertEquals(0, cfg.getDboperMonitor().getUseConnCnt());
		} finally {
			f.close();
		}
	}

	@Test
	public void noPoolOpensAndClosesEachConnection() throws Exception {
		DBConnectNoPoolFactory f = new DBConnectNoPoolFactory();
		f.putDBConnectSet("dbnopool", DbTestEnv.DRIVER, DbTestEnv.url(), DbTestEnv.user(), DbTestEnv.pwd(),
				DbTestEnv.db(), ConnectionCfg.DBPRODUCT_MYSQL);
		f.setDftDBID("dbnopool");
		Connection c1 = f.getConnection();
		f.closeConnection(c1, f.getConnectionCfg("dbnopool"));
		assertTrue(c1.isClosed());
		Connection c2 = f.getConnection();
		assertNotSame(c1, c2);
		f.closeConnection(c2, f.getConnectionCfg("dbnopool"));
		assertEquals("2", new DBOperImpl(f).getFirstValueFromQuery("SELECT 1+1", true, null));
	}
}
