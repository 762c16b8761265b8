package com.syvalor.task.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.RowSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.util.obj.ObjFactory;

/**
 * Tasks of T_TASK_DESC run through DBTaskManager and are logged to T_TASK_LOG, on H2 in its DB2
 * mode (test config objFactoryTask.xml); a second manager's run of the same fire time is refused.
 */
public class DBTaskManagerTest {
	private static final String CFG = "/com/syvalor/task/db/objFactoryTask.xml";
	private static String oldCfg;

	/** fire times of all runs of CountTask */
	static final List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());

	public static class CountTask extends DBBaseTask {
		public String doIt() {
			runs.add(getLastFireTime().getTimeInMillis());
			return "run " + runs.size();
		}
	}

	public static class FailTask extends DBBaseTask {
		public String doIt() throws Exception {
			throw new Exception("task failed");
		}
	}

	private static DBOper oper() {
		return (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
	}

	@BeforeClass
	public static void setUp() {
		ObjFactory f = ObjFactory.getInstance();
		oldCfg = f.getCfgFile() == null ? "/cfg/objFactory.xml" : f.getCfgFile();
		f.setCfgFile(CFG);
		f.reloadConfig();
		oper().executeSQL(new String[] { "DROP TABLE IF EXISTS T_TASK_DESC", "DROP TABLE IF EXISTS T_TASK_LOG",
				"DROP SEQUENCE IF EXISTS SEQ_TASK_LOG",
				"CREATE TABLE T_TASK_DESC(ID BIGINT NOT NULL PRIMARY KEY, TASK_NAME VARCHAR(100), TASK_CODE VARCHAR(50),"
						+ " TASK_STATE INT, TASK_CYCLE CHAR(1), TASK_STARTTIME TIMESTAMP, TASK_ENDTIME TIMESTAMP,"
						+ " TASK_PARAM VARCHAR(500), TASK_EDITTIME TIMESTAMP, TASK_LASTFIRETIME TIMESTAMP,"
						+ " LASTSERVER VARCHAR(50), TASK_RUNNOTIFY TIMESTAMP, LOCKSERVER VARCHAR(50), IS_SYSDEFINE CHAR(1),"
						+ " TASK_CLSNAME VARCHAR(200), TRIGGER_TYPE INT, INTVALUE INT, INTTYPE INT, TRIGGER_EXP VARCHAR(100),"
						+ " MAXEXEMINUTE INT)",
				"CREATE TABLE T_TASK_LOG(ID BIGINT NOT NULL PRIMARY KEY, TASK_ID BIGINT, TASK_NAME VARCHAR(100),"
						+ " FIRE_TIME TIMESTAMP, START_TIME TIMESTAMP, END_TIME TIMESTAMP, IS_SUCCESS CHAR(1),"
						+ " LOG_MSG VARCHAR(2000), SERVER_IPPORT VARCHAR(50))",
				"CREATE SEQUENCE SEQ_TASK_LOG" });
	}

	@AfterClass
	public static void tearDown() {
		DBTaskManager.getInstance().stopTask("1");
		BackgroundTaskMgr mgr = BackgroundTaskMgr.getDefaultInstance();
		Matcher m = Pattern.compile("(PollTask-?\\d+)->").matcher(mgr.toString());
		while (m.find()) {
			mgr.unscheduleTask(m.group(1));
		}
		ObjFactory f = ObjFactory.getInstance();
		((DBConnectFactory) f.getObjectByKey("GetConnectionImpl")).close();
		f.setCfgFile(oldCfg);
		f.reloadConfig();
	}

	private static void insertTask(long id, String cycle, String cls, Timestamp start) {
		PreParamStatement ppst = new PreParamStatement("INSERT INTO T_TASK_DESC(ID,TASK_NAME,TASK_CODE,TASK_STATE,"
				+ "TASK_CYCLE,TASK_STARTTIME,TASK_EDITTIME,TASK_CLSNAME,TRIGGER_TYPE,INTVALUE,MAXEXEMINUTE)"
				+ " VALUES(?,?,?,1,?,?,CURRENT TIMESTAMP,?,0,1,5)");
		ppst.setTypeAndData(1, Types.BIGINT, id);
		ppst.setTypeAndData(2, Types.VARCHAR, "task" + id);
		ppst.setTypeAndData(3, Types.VARCHAR, "T" + id);
		ppst.setTypeAndData(4, Types.CHAR, cycle);
		ppst.setTypeAndData(5, Types.TIMESTAMP, start);
		ppst.setTypeAndData(6, Types.VARCHAR, cls);
		oper().executePreSQL(ppst);
	}

	@Test
	public void tasksRunAreLoggedAndLockedAgainstASecondManager() throws Exception {
		// both managers fire the task on the same whole seconds
		Timestamp start = new Timestamp(System.currentTimeMillis() / 1000 * 1000 - 10000);
		insertTask(1, "Y", CountTask.class.getName(), start);
		insertTask(2, "N", FailTask.class.getName(), start);

		DBTaskManager taskMgr = DBTaskManager.getInstance();
		taskMgr.startScheduleTasks();
		assertTrue(taskMgr.isScheduled("1"));
		BackgroundTaskMgr second = new BackgroundTaskMgr("secondServer");
		DBBaseTask secondTask = DBBaseTask.getInstance(taskMgr.getTaskDao().getTaskByTaskId("1"));
		second.scheduleTask(secondTask);
		second.start();
		try {
			long end = System.currentTimeMillis() + 6000;
			while ((runs.size() < 3 || secondTask.getFireCnt() < 3) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		} finally {
			second.shutdown();
			taskMgr.stopTask("1");
		}
		Thread.sleep(300);
		assertTrue(runs.size() >= 3);
		assertTrue(secondTask.getFireCnt() >= 3);
		// each fire time ran once, on one of the two managers
		assertEquals(runs.size(), new HashSet<Long>(runs).size());

		String ipPort = DBTaskManager.getServerIpPort();
		RowSet rs = oper().executeAllQuery("SELECT FIRE_TIME,START_TIME,END_TIME,IS_SUCCESS,LOG_MSG,SERVER_IPPORT,TASK_NAME"
				+ " FROM T_TASK_LOG WHERE TASK_ID=1 ORDER BY FIRE_TIME");
		int n = 0;
		while (rs.next()) {
			assertEquals((long) runs.get(n), rs.getTimestamp(1).getTime());
			assertTrue(rs.getTimestamp(2) != null && !rs.getTimestamp(3).before(rs.getTimestamp(2)));
			assertEquals("Y", rs.getString(4));
			assertEquals("run " + (n + 1), rs.getString(5));
			assertEquals(ipPort, rs.getString(6));
			assertEquals("task1", rs.getString(7));
			n++;
		}
		assertEquals(runs.size(), n);
		rs = oper().executeAllQuery("SELECT TASK_STATE,LASTSERVER,TASK_LASTFIRETIME FROM T_TASK_DESC WHERE ID=1");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertEquals(ipPort, rs.getString(2));
		assertEquals((long) runs.get(runs.size() - 1), rs.getTimestamp(3).getTime());

		// the one-shot failing task: logged with its exception, then done (3) and unscheduled
		rs = oper().executeAllQuery("SELECT IS_SUCCESS,LOG_MSG FROM T_TASK_LOG WHERE TASK_ID=2");
		assertTrue(rs.next());
		assertEquals("N", rs.getString(1));
		assertTrue(rs.getString(2).contains("task failed"));
		assertFalse(rs.next());
		rs = oper().executeAllQuery("SELECT TASK_STATE FROM T_TASK_DESC WHERE ID=2");
		assertTrue(rs.next());
		assertEquals(3, rs.getInt(1));
		assertNull(BackgroundTaskMgr.getDefaultInstance().getTask("2"));
	}
}
