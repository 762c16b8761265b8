/*
 * Supplies a JNDI initial-context factory that returns a new InProcessCtx on every call and
 * ignores the environment; main makes it the default factory, binds a Parser under "test" and
 * looks it back up.
 */
package com.syvalor.naming;

import com.syvalor.exp.Parser;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class InProcessCtxFactory implements InitialContextFactory{

	public Context getInitialContext(Hashtable<?, ?> environment)throws NamingException {
		return new InProcessCtx();
	}
	public static void main(String[] args)throws Exception{
		// Setting this property makes the no-argument InitialContext below obtain its context from
		// this factory.
		System.setProperty("java.naming.factory.initial",InProcessCtxFactory.class.getName());
		
		Context ctx=new InitialContext();
		System.out.println(ctx);
		ctx.bind("test",new Parser());
		
		
		Parser p=(Parser)ctx.lookup("test");
		System.out.println(p);
		
	}
	

}
