package com.syvalor.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import com.syvalor.util.ObjFromJNDIFactory;

public class InProcessCtxTest {

    private static Hashtable<String, String> env() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, InProcessCtxFactory.class.getName());
        return env;
    }

    @Test
    public void bindLookupRebindUnbindAcrossContexts() throws Exception {
        InitialContext ctx1 = new InitialContext(env());
        InitialContext ctx2 = new InitialContext(env());
        ctx1.bind("util/test/a", "first");
        assertEquals("first", ctx2.lookup("util/test/a"));
        try {
            ctx2.bind("util/test/a", "again");
            fail("a bound name can't be bound again");
        } catch (NameAlreadyBoundException e) {
            // expected
        }
        ctx2.rebind("util/test/a", "second");
        assertEquals("second", ctx1.lookup("util/test/a"));
        ctx1.unbind("util/test/a");
        try {
            ctx2.lookup("util/test/a");
            fail("unbound name still found");
        } catch (NameNotFoundException e) {
            // expected
        }
    }

    @Test
    public void dataSourceFoundByJndiName() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:utilNaming");
        new InitialContext(env()).rebind("java:comp/env/utilDs", ds);

        String old = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InProcessCtxFactory.class.getName());
        try {
            // the path of DBOperImpl.getConnByNameUseRef
            DataSource found = (DataSource) ObjFromJNDIFactory.getInstance().lookupObject("java:comp/env/utilDs");
            assertSame(ds, found);
            Connection conn = found.getConnection();
            try {
                assertEquals("H2", conn.getMetaData().getDatabaseProductName());
            } finally {
                conn.close();
            }
        } finally {
            if (old == null) {
                System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            } else {
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, old);
            }
        }
    }
}
