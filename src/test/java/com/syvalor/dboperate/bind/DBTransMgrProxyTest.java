package com.syvalor.dboperate.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParam;
import com.syvalor.util.obj.ObjFactory;

import org.junit.Test;

/**
 * DBTransMgrProxy and DBProxyFactory run their calls in a transaction of the ObjFactory
 * connection provider (key "GetConnectionImpl").
 */
public class DBTransMgrProxyTest {

	public interface Account {
		void add(int id);

		void addAndFail(int id);

		void addNoTrans(int id);
	}

	public static class AccountImpl implements Account {
		final DBOper op;

		AccountImpl(DBOper op) {
			this.op = op;
		}

		public void add(int id) {
			op.executePreSQL("INSERT INTO T_DB_BIND VALUES (?)", new PreParam[] { new PreParam(id) });
		}

		public void addAndFail(int id) {
			add(id);
			throw new IllegalStateException("fail " + id);
		}

		public void addNoTrans(int id) {
			addAndFail(id);
		}
	}

	private static String sum(DBOper op) {
		return op.getFirstValueFromQuery("SELECT COALESCE(SUM(ID),0) FROM T_DB_BIND", true, null);
	}

	@Test
	public void callsCommitOrRollBack() throws Exception {
		final DBOper op = (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
		op.executeSQL("DROP TABLE IF EXISTS T_DB_BIND");
		op.executeSQL("CREATE TABLE T_DB_BIND (ID INT) ENGINE=InnoDB");
		try {
			DBTransMgrProxy.doInTrans(() -> {
				op.executeSQL("INSERT INTO T_DB_BIND VALUES (1)");
				op.executeSQL("INSERT INTO T_DB_BIND VALUES (2)");
				return null;
			});
			try {
				DBTransMgrProxy.doInTrans(() -> {
					op.executeSQL("INSERT INTO T_DB_BIND VALUES (100)");
					throw new IllegalStateException("biz error");
				});
				fail();
			} catch (IllegalStateException e) {
				assertEquals("biz error", e.getMessage());
			}
			assertEquals("3", sum(op));

			DBProxyFactory pf = new DBProxyFactory();
			pf.setTarget(new AccountImpl(op));
			pf.setNoTransMethod("addNoTrans");
			Account acc = (Account) pf.getObject();
			acc.add(10);
			try {
				acc.addAndFail(20);
				fail();
			} catch (IllegalStateException e) {
				assertEquals("fail 20", e.getMessage());
			}
			assertEquals("13", sum(op));
			try {
				acc.addNoTrans(30);
				fail();
			} catch (IllegalStateException e) {
				assertEquals("43", sum(op));
			}
		} finally {
			op.executeSQL("DROP TABLE IF EXISTS T_DB_BIND");
		}
	}
}
