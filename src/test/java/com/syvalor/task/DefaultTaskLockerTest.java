package com.syvalor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;

/**
 * DefaultTaskLocker lets one of two managers run a task's fire time. Its SQL is DB2's (LOCK TABLE
 * ... IN EXCLUSIVE MODE), which embedded Apache Derby runs; H2 has no LOCK TABLE.
 */
public class DefaultTaskLockerTest {
	private static DBConnectFactory factory;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("derby.stream.error.file",
				new File(System.getProperty("java.io.tmpdir"), "derby-tasklock.log").getPath());
		factory = new DBConnectFactory();
		factory.putDBConnectSet("tasklock", "org.apache.derby.jdbc.EmbeddedDriver",
				"jdbc:derby:memory:tasklock;create=true", "sa", "", "TASKLOCK", "DB2");
		factory.setDftDBID("tasklock");
		Connection conn = factory.getConnection();
		try {
			conn.createStatement().execute("CREATE TABLE TASKLOCK.T_SYS_HTCZYWSDB(YWLB VARCHAR(100) NOT NULL PRIMARY KEY,"
					+ " SFSD CHAR(1), STARTSJ TIMESTAMP, TRIGGERSJ TIMESTAMP, OPEROBJ VARCHAR(100))");
		} finally {
			factory.closeConnection(conn, factory.getConnectionCfg(null));
		}
	}

	@AfterClass
	public static void tearDown() {
		factory.close();
	}

	static class Locker extends DefaultTaskLocker {
		protected GetConnection getGetConnection() {
			return factory;
		}
	}

	/** runs for 200 ms, at whole seconds */
	static class SlowTask extends AbstractTask {
		final SimpleTaskTrigger trigger = new SimpleTaskTrigger();
		final List<Long> runs;

		SlowTask(Calendar start, List<Long> runs) {
			trigger.setStartTime(start);
			trigger.setRepeatInterval(1);
			this.runs = runs;
		}

		public String getTaskName() {
			return "lockedTask";
		}

		public String doIt() throws Exception {
			runs.add(getLastFireTime().getTimeInMillis());
			Thread.sleep(200);
			return null;
		}

		protected Calendar calcNextFireTime() {
			return trigger.calcNextFireTime(this);
		}
	}

	@Test
	public void lockKeepsASecondManagerFromRunningTheSameTask() throws Exception {
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(System.currentTimeMillis() / 1000 * 1000 - 10000);
		List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());
		BackgroundTaskMgr[] mgrs = { new BackgroundTaskMgr("server1"), new BackgroundTaskMgr("server2") };
		SlowTask[] tasks = new SlowTask[2];
		for (int i = 0; i < 2; i++) {
			mgrs[i].setTaskLocker(new Locker());
			tasks[i] = new SlowTask(start, runs);
			mgrs[i].scheduleTask(tasks[i]);
		}
		for (BackgroundTaskMgr mgr : mgrs) {
			mgr.start();
		}
		try {
			long end = System.currentTimeMillis() + 6000;
			while ((tasks[0].getFireCnt() < 3 || tasks[1].getFireCnt() < 3) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			// stop between two runs
			while (System.currentTimeMillis() % 1000 < 500) {
				Thread.sleep(10);
			}
		} finally {
			for (BackgroundTaskMgr mgr : mgrs) {
				mgr.shutdown();
			}
		}
		assertTrue(tasks[0].getFireCnt() >= 3 && tasks[1].getFireCnt() >= 3);
		// both fired each time, one ran it
		assertTrue(runs.size() >= 3);
		assertEquals(runs.size(), new HashSet<Long>(runs).size());
		assertEquals(runs.size(), tasks[0].getExecuteCnt() + tasks[1].getExecuteCnt());

		Connection conn = factory.getConnection();
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT YWLB,SFSD,STARTSJ FROM TASKLOCK.T_SYS_HTCZYWSDB");
			assertTrue(rs.next());
			assertEquals("lockedTask", rs.getString(1));
			assertEquals("0", rs.getString(2));
			assertEquals((long) runs.get(runs.size() - 1), rs.getTimestamp(3).getTime());
			assertFalse(rs.next());
		} finally {
			factory.closeConnection(conn, factory.getConnectionCfg(null));
		}
	}
}
