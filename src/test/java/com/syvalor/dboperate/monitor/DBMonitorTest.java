package com.syvalor.dboperate.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.DBOperMonitor;
import com.syvalor.dboperate.DbTestEnv;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;

import org.junit.Test;

public class DBMonitorTest {

	@Test
	public void monitorsReportStatementsRun() {
		DBConnectFactory f = DbTestEnv.newFactory("dbmon");
		try {
			DBOper op = new DBOperImpl(f);
			op.executeAllQuery("SELECT 1");
			op.getFirstValueFromQuery("SELECT 2", true, null);
			try {
				op.executeAllQuery("SELECT * FROM T_DB_MON_NO_SUCH");
				fail();
			} catch (DBException e) {
				// counted as an error
			}
			DBOperMonitor m = op.getDBOperMonitor("dbmon");
			assertEquals(2, m.getSuccCnt());
			assertEquals(1, m.getErrCnt());

			// MYSQL, through this DBOperImpl on its own DBID: the server's sessions with the statement
			// each runs, and its statement counters
			String info = op.getDBMonitorInfo("dbmon");
			assertTrue(info, info.startsWith("processlist:") && info.contains("SHOW FULL PROCESSLIST"));
			assertTrue(info, info.contains("status:") && info.contains("Com_select\t"));

			f.getConnectionCfg("dbmon").setDbProduct("UNKNOWN");
			assertTrue(op.getDBMonitorInfo("dbmon").startsWith("unsupport dbProduct[UNKNOWN"));
		} finally {
			f.close();
		}
	}
}
