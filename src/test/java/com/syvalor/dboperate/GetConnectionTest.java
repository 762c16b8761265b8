package com.syvalor.dboperate;

import static org.junit.Assert.assertEquals;

import com.syvalor.naming.InProcessCtxFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The connection providers other than the pools: Spring, JNDI and a caller's own connection.
 */
public class GetConnectionTest {

	@Test
	public void springDataSourceJoinsSpringTransactions() {
		DriverManagerDataSource ds = new DriverManagerDataSource(DbTestEnv.url(), DbTestEnv.user(), DbTestEnv.pwd());
		final DBOper op = new DBOperImpl(new GetConnectionFromSpring("dbspring", DbTestEnv.db(),
				ConnectionCfg.DBPRODUCT_MYSQL, ConnectionCfg.J2EESEVER_UNKNOWN, ds));
		op.executeSQL("DROP TABLE IF EXISTS T_DB_SPRING");
		op.executeSQL("CREATE TABLE T_DB_SPRING (ID INT)");
		TransactionTemplate tt = new TransactionTemplate(new DataSourceTransactionManager(ds));
		tt.execute(status -> {
			op.executeSQL("INSERT INTO T_DB_SPRING VALUES (1)");
			status.setRollbackOnly();
			return null;
		});
		assertEquals("0", op.getFirstValueFromQuery("SELECT COUNT(*) FROM T_DB_SPRING", true, null));
		tt.execute(status -> op.executeSQL("INSERT INTO T_DB_SPRING VALUES (2)"));
		assertEquals("2", op.getFirstValueFromQuery("SELECT SUM(ID) FROM T_DB_SPRING", true, null));
		op.executeSQL("DROP TABLE T_DB_SPRING");
	}

	@Test
	public void getConnectionImplFindsDataSourceByJndi() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InProcessCtxFactory.class.getName());
		MariaDbDataSource ds = new MariaDbDataSource(DbTestEnv.url());
		ds.setUser(DbTestEnv.user());
		ds.setPassword(DbTestEnv.pwd());
		new InitialContext().rebind("jdbc/dbjndi", ds);

		GetConnectionImpl getConn = new GetConnectionImpl("jdbc/dbjndi", DbTestEnv.db(), ConnectionCfg.DBPRODUCT_MYSQL);
		assertEquals("[jdbc/dbjndi]", Arrays.toString(getConn.getDBIDArray()));
		DBOper op = new DBOperImpl(getConn);
		assertEquals(DbTestEnv.db(), op.getFirstValueFromQuery("SELECT DATABASE()", true, null));
		assertEquals(ConnectionCfg.DBPRODUCT_MYSQL, op.getDBProduct());
	}

	@Test
	public void externalConnectionIsUsedAndLeftOpen() throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// ExternalConnImpl binds its mode to the thread for good, so it gets a thread of its own
		Thread t = new Thread(() -> {
			try (Connection own = DriverManager.getConnection(DbTestEnv.url(), DbTestEnv.user(), DbTestEnv.pwd())) {
				ExternalConnImpl ext = new ExternalConnImpl(DbTestEnv.newFactory("dbext"));
				ext.setConnection(own);
				DBOper op = new DBOperImpl(ext);
				op.executeSQL("SET @db_ext = 42");
				// the session variable shows that the caller's connection ran both statements
				String v = op.getFirstValueFromQuery("SELECT @db_ext", true, null);
				result.set(own.isClosed() ? "closed" : v);
			} catch (Throwable e) {
				result.set(e);
			}
		});
		t.start();
		t.join(30000);
		assertEquals("42", result.get());
	}
}
