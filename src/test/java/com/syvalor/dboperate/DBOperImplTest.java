package com.syvalor.dboperate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvalor.dboperate.dbconnect.DBConnectFactory;
import com.syvalor.dboperate.jdbc.SQLObjTransform;
import com.syvalor.dboperate.map.ResultSetExtractor;
import com.syvalor.dboperate.map.RowMapper;
import com.syvalor.util.obj.ObjFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.RowSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBOperImplTest {
	private static DBConnectFactory factory;

	public static class Person {
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@BeforeClass
	public static void setUp() {
		factory = DbTestEnv.newFactory("dbtest");
		DBOper op = new DBOperImpl(factory);
		op.executeSQL("DROP TABLE IF EXISTS T_DB_OPER");
		op.executeSQL("CREATE TABLE T_DB_OPER (ID INT PRIMARY KEY, NAME VARCHAR(20), AMT DECIMAL(10,2))");
		List<PreParam[]> rows = new ArrayList<PreParam[]>();
		for (int i = 1; i <= 7; i++) {
			rows.add(new PreParam[] { new PreParam(i), new PreParam("n" + i, Types.VARCHAR), new PreParam(i * 1.5) });
		}
		int[] cnts = op.executePreSQLBatch("INSERT INTO T_DB_OPER(ID,NAME,AMT) VALUES(?,?,?)", rows);
		assertEquals(7, cnts.length);
	}

	@AfterClass
	public static void tearDown() {
		new DBOperImpl(factory).executeSQL("DROP TABLE IF EXISTS T_DB_OPER");
		factory.close();
	}

	private static DBOper[] opers() {
		return new DBOper[] { (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper"), new DBOperImpl(factory) };
	}

	@Test
	public void queriesAndPaging() throws SQLException {
		for (DBOper op : opers()) {
			RowSet rs = op.executeAllQuery("SELECT ID,NAME FROM T_DB_OPER ORDER BY ID");
			int cnt = 0;
			while (rs.next()) {
				cnt++;
			}
			assertEquals(7, cnt);
			assertEquals("7", op.getFirstValueFromQuery("SELECT COUNT(*) FROM T_DB_OPER", true, "none"));
			assertArrayEquals(new String[] { "3", "n3" },
					op.getFirstRowValueFromQuery("SELECT ID,NAME FROM T_DB_OPER WHERE ID=3", true, null));

			RowSet prs = op.executeAllPreQuery("SELECT NAME FROM T_DB_OPER WHERE ID>? AND NAME<>?",
					new PreParam[] { new PreParam(5), new PreParam("n7", Types.VARCHAR) });
			assertTrue(prs.next());
			assertEquals("n6", prs.getString(1));

			RecPageInfor rpi = new RecPageInfor(3, 2);
			RowSetAndPageInfo page = op.executePageQuery("SELECT ID FROM T_DB_OPER ORDER BY ID", rpi);
			RowSet prows = page.getRowSet();
			List<Integer> ids = new ArrayList<Integer>();
			while (prows.next()) {
				ids.add(prows.getInt(1));
			}
			assertEquals("[4, 5, 6]", ids.toString());
			assertEquals(7, page.getRpi().getRecCount());
			assertEquals(3, page.getRpi().getIPageCnt());
			// a table alias at the very end of the SQL ("... u") must not break the SQL analysis
			RecPageInfor rpi2 = new RecPageInfor(5, 2);
			op.executePageQuery("SELECT u.ID FROM T_DB_OPER u", rpi2);
			assertEquals(7, rpi2.getRecCount());
		}
	}

	/** A large-row count of 0 sets no limit; a positive one refuses a larger result. */
	@Test
	public void largeRowCount() throws SQLException {
		DBOper op = new DBOperImpl(factory);
		try {
			factory.getConnectionCfg("dbtest").setLargeRowCnt(0);
			RowSet rs = op.executeAllQuery("SELECT ID FROM T_DB_OPER");
			assertTrue(rs.last());
			assertEquals(7, rs.getRow());
			factory.getConnectionCfg("dbtest").setLargeRowCnt(5);
			try {
				op.executeAllQuery("SELECT ID FROM T_DB_OPER");
				fail("7 rows fetched past a limit of 5");
			} catch (DBException e) {
				assertEquals("fetch 5 records,it is forbidden", e.getMessage());
			}
		} finally {
			factory.getConnectionCfg("dbtest").setLargeRowCnt(100000);
		}
	}

	@Test
	public void updatesAndCallbacks() {
		DBOper op = new DBOperImpl(factory);
		assertEquals(2, op.executeSQL("UPDATE T_DB_OPER SET AMT=AMT+1 WHERE ID IN (1,2)"));
		assertEquals(1, op.executePreSQL("UPDATE T_DB_OPER SET NAME=? WHERE ID=?",
				new PreParam[] { new PreParam("x1", Types.VARCHAR), new PreParam(1) }));
		assertEquals("x1", op.getFirstValueFromQuery("SELECT NAME FROM T_DB_OPER WHERE ID=1", true, null));
		op.executePreSQL("UPDATE T_DB_OPER SET NAME=? WHERE ID=?",
				new PreParam[] { new PreParam("n1", Types.VARCHAR), new PreParam(1) });
		// a NULL for a floating-point column stays NULL instead of becoming 0.0
		assertNull(SQLObjTransform.toSQLObject(Types.DOUBLE, null));
		assertNull(SQLObjTransform.toSQLObject(Types.REAL, null));

		final int[] seen = new int[2];
		op.doCallback(new DBOperConnCB() {
			public void doIt(Connection con) throws SQLException {
				try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(ID) FROM T_DB_OPER")) {
					rs.next();
					seen[0] = rs.getInt(1);
				}
			}
		});
		op.doCallback(PreParamStatement.newInstance("SELECT ID FROM T_DB_OPER WHERE ID<?", new PreParam[] { new PreParam(4) }),
				new DBOperResultSetCB() {
					public void doIt(ResultSet rs) throws SQLException {
						while (rs.next()) {
							seen[1] += rs.getInt(1);
						}
					}
				});
		assertArrayEquals(new int[] { 7, 6 }, seen);
	}

	@Test
	public void extractorMapperAndBean() {
		DBOper op = (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
		PreParamStatement ppst = PreParamStatement.newInstance("SELECT ID,NAME FROM T_DB_OPER ORDER BY ID");
		Object names = op.executeQuery(ppst, new ResultSetExtractor() {
			public Object extractData(ResultSet rs, int maxRowCnt) throws SQLException {
				StringBuilder sb = new StringBuilder();
				while (rs.next()) {
					sb.append(rs.getString(2));
				}
				return sb.toString();
			}
		});
		assertEquals("n1n2n3n4n5n6n7", names);

		RowMapper idMapper = new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getInt(1) * 10 + rowNum;
			}
		};
		assertEquals("[10, 21, 32, 43, 54, 65, 76]", op.executeQuery(ppst, idMapper).toString());
		assertEquals("[50, 61]", op.executePageQuery(ppst, new RecPageInfor(2, 3), idMapper).toString());

		List<?> beans = op.executeQuery(PreParamStatement.newInstance("SELECT ID,NAME FROM T_DB_OPER WHERE ID=?",
				new PreParam[] { new PreParam(2) }), Person.class);
		assertEquals(1, beans.size());
		assertEquals(2, ((Person) beans.get(0)).getId());
		assertEquals("n2", ((Person) beans.get(0)).getName());

		PreParamStatement guessed = new PreParamStatement("SELECT ID,NAME FROM T_DB_OPER WHERE ID<? AND ? AND NAME=?", 3);
		guessed.setDataAndGuessType(1, 2.5);
		guessed.setDataAndGuessType(2, true);
		guessed.setDataAndGuessType(3, "n2");
		assertEquals(2, ((Person) op.executeQuery(guessed, Person.class).get(0)).getId());
	}

	@Test
	public void readOnlyAndSqlError() {
		DBConnectFactory roFactory = DbTestEnv.newFactory("dbro");
		try {
			roFactory.getConnectionCfg("dbro").setReadOnly(true);
			DBOper ro = new DBOperImpl(roFactory);
			assertEquals("7", ro.getFirstValueFromQuery("SELECT COUNT(*) FROM T_DB_OPER", true, null));
			try {
				ro.executeSQL("DELETE FROM T_DB_OPER");
				fail();
			} catch (DBException e) {
				assertTrue(e.getMessage().contains("dbro"));
			}
		} finally {
			roFactory.close();
		}
		assertEquals("7", new DBOperImpl(factory).getFirstValueFromQuery("SELECT COUNT(*) FROM T_DB_OPER", true, null));
		try {
			new DBOperImpl(factory).executeAllQuery("SELECT * FROM T_DB_NO_SUCH_TABLE");
			fail();
		} catch (DBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("T_DB_NO_SUCH_TABLE") && e.getMessage().contains("doesn't exist"));
		}
	}
}
