package com.syvalor.dboperate.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.DBOperImpl;
import com.syvalor.dboperate.DbTestEnv;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;

import org.junit.Test;

public class DBOperTransactionTest {

	@Test
	public void rollbackUndoesAndNestedBeginJoins() {
		DBConnectFactory f = DbTestEnv.newFactory("dbtrans");
		try {
			DBOper op = new DBOperImpl(f);
			op.executeSQL("DROP TABLE IF EXISTS T_DB_TRANS");
			op.executeSQL("CREATE TABLE T_DB_TRANS (ID INT) ENGINE=InnoDB");

			DBOperTransaction outer = DBOperTransaction.getDBOperTransaction(f, "dbtrans");
			outer.begin();
			op.executeSQL("INSERT INTO T_DB_TRANS VALUES (1)");
			DBOperTransaction inner = DBOperTransaction.getDBOperTransaction(f, "dbtrans");
			inner.begin();
			op.executeSQL("INSERT INTO T_DB_TRANS VALUES (2)");
			inner.commit();
			assertEquals("2", op.getFirstValueFromQuery("SELECT COUNT(*) FROM T_DB_TRANS", true, null));
			outer.rollback();
			assertNull(DBOperTransaction.getCurrentTransaction());
			assertEquals("0", op.getFirstValueFromQuery("SELECT COUNT(*) FROM T_DB_TRANS", true, null));

			DBOperTransaction trans = DBOperTransaction.getDBOperTransaction(f, "dbtrans");
			trans.begin();
			op.executeSQL("INSERT INTO T_DB_TRANS VALUES (3)");
			op.executeSQL("INSERT INTO T_DB_TRANS VALUES (4)");
			trans.commit();
			assertEquals("7", op.getFirstValueFromQuery("SELECT SUM(ID) FROM T_DB_TRANS", true, null));
			op.executeSQL("DROP TABLE T_DB_TRANS");
		} finally {
			f.close();
		}
	}
}
