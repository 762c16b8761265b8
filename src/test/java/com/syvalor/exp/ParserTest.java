package com.syvalor.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ParserTest {

	public static class Person {
		public String name = "tom";
		private int age = 7;

		public int getAge() {
			return age;
		}

		public String greet(String other) {
			return name + ">" + other;
		}
	}

	private static Object run(String script, ExpContext ctx) {
		return Parser.parseExp(script).getResult(ctx);
	}

	private static Object run(String script) {
		return run(script, new ExpContext());
	}

	private static int num(String script) {
		return Parser.parseExp(script).getNumberResult(new ExpContext()).intValue();
	}

	@Test
	public void arithmeticAndPrecedence() {
		assertEquals(7, num("1+2*3"));
		assertEquals(9, num("(1+2)*3"));
		assertEquals(4, num("7-2-1"));
		assertEquals(8, num("2^3"));
		assertEquals(0, Parser.parseExp("10/4").getNumberResult(new ExpContext()).doubleValue() - 2.5, 0.0);
		assertEquals(-6, num("3*-2"));
		assertEquals(1, num("abs(-1)"));
		assertEquals(3.5, XlsFormulaParser.parseExp("(1.5+2)*1").getNumberResult(new ExpContext()).doubleValue(), 0);
		assertEquals(0.5, XlsFormulaParser.parseExp(".5*1").getNumberResult(new ExpContext()).doubleValue(), 0);
		assertEquals(0.5, Parser.parseExp("2^-1").getNumberResult(new ExpContext()).doubleValue(), 0);
		// negating a variable or a group, also after "/" and "^"
		assertEquals(-3, num("a=6; b=2; c=a/-b; c"));
		assertEquals(-6, num("a=2; -(a+1)*2"));
		assertEquals(0.25, Parser.parseExp("b=2; 2^-b").getNumberResult(new ExpContext()).doubleValue(), 0);
	}

	@Test
	public void comparisonLogicAndCondition() {
		assertEquals(Boolean.TRUE, run("3>2 && 1==1"));
		assertEquals(Boolean.TRUE, run("!(1>=2) || false"));
		assertEquals(Boolean.FALSE, run("'a'!='a'"));
		ExpContext ctx = new ExpContext();
		ctx.setVarValue("x", 5);
		assertEquals("big", run("x>1 ? 'big' : 'small'", ctx));
		assertEquals("small", run("x<1 ? 'big' : 'small'", ctx));
		// a number 0 that is not a BigDecimal (here a Double) is false too
		assertEquals("zero", run("(2^-1-0.5) ? 'nonzero' : 'zero'"));
	}

	@Test
	public void assignmentAndJavaAccess() {
		ExpContext ctx = new ExpContext();
		List<String> list = new ArrayList<String>();
		list.add("a");
		ctx.setVarValue("list", list);
		ctx.setVarValue("p", new Person());
		ctx.setVarValue("arr", new String[] { "x", "y" });
		assertEquals(10, ((Number) run("a=5; b=a*2; b", ctx)).intValue());
		assertEquals(10, ((Number) ctx.getVarValue("b")).intValue());
		assertEquals("tom", run("p.name", ctx));
		assertEquals(7, ((Number) run("p.age", ctx)).intValue());
		assertEquals("tom>a", run("p.greet(list.get(0))", ctx));
		assertEquals("y", run("arr[1]", ctx));
		assertEquals(2, ((Number) run("arr.length", ctx)).intValue());
		assertEquals("xy", run("sb = new StringBuilder('x'); sb.append('y'); sb.toString()", ctx));
		assertEquals(3, ((int[]) run("new int[3]", ctx)).length);
		ctx.setVarValue("m", new java.util.HashMap<String, Object>());
		assertEquals(5, ((Number) run("m.k = 5; m.k", ctx)).intValue());
		ctx.setVarValue("d", 2.0E7);
		assertEquals("20000000", Parser.parseExp("d").getStringResult(ctx));
	}

	@Test
	public void builtInFunctions() {
		assertEquals(6, num("sum(1,2,3)"));
		assertEquals(5, num("max(1,5,2)"));
		assertEquals(1, num("min(3,1,2)"));
		assertEquals(3, num("avg(2,4)"));
		assertEquals(3, num("abs(0-3)"));
	}

	@Test
	public void flowControl() {
		ExpContext ctx = new ExpContext();
		run("s=0; for(i=0;i<5;i=i+1){ s=s+i; }", ctx);
		assertEquals(10, ((Number) ctx.getVarValue("s")).intValue());
		run("n=0; while(true){ if(n>=3) break; n=n+1; }", ctx);
		assertEquals(3, ((Number) ctx.getVarValue("n")).intValue());
		run("if(n>5){ r='gt'; } else { r='le'; }", ctx);
		assertEquals("le", ctx.getVarValue("r"));
		run("if(n>5){ r='a'; } else if(n>2){ r='b'; r=r+'c'; } else { r='d'; }", ctx);
		assertEquals("bc", ctx.getVarValue("r"));
	}

	@Test
	public void contextReusedAfterTimeLimit() throws Exception {
		final long[] allow = { 0 };
		ExpContext ctx = new ExpContext() {
			public long getAllowCalcTime() {
				return allow[0];
			}
		};
		try {
			run("1+2", ctx);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("running too long"));
		}
		allow[0] = 50;
		Thread.sleep(60);
		assertEquals(3, ((Number) run("1+2", ctx)).intValue());
	}

	@Test
	public void syntaxErrors() {
		String[][] cases = { { "a b", "need operatorExp" }, { "'abc", "script is error" },
				{ "a & b", "must be '&&'" }, { "x = if(1) 2;", "must be first" } };
		for (String[] c : cases) {
			try {
				run(c[0]);
				fail(c[0]);
			} catch (RuntimeException e) {
				assertTrue(c[0] + ":" + e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
		try {
			run("undefinedVar + 1");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("not found var:undefinedVar"));
		}
	}
}
