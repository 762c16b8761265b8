package com.syvalor.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.junit.Test;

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
}
