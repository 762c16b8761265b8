/*
 * Builds a numeric key by shifting the current millisecond time left 16 bits and adding the low 16
 * bits of a JVM-wide counter. Every overload and the String forms delegate to
 * generateLong(Serializable), and all of them ignore their arguments.
 */
package com.syvalor.dboperate.dbtable.keygenerator;

import java.io.Serializable;
import java.sql.Connection;

/**
 * 
 * 功能说明：以当前时间左移16位加上计数器产生主键<br>
 */
public class CounterGenerator implements IdentifierGenerator{
	CounterGenerator() {
	}

	private static int counter = 0;

	/**
	 * Unique value for the JVM
	 */
	protected static synchronized int getCount() {
		// The post-increment wraps to a negative value after Integer.MAX_VALUE calls, so the
		// counter is reset to 0 there.
		if (counter < 0) counter=0;
		return counter++;					 
	}

	public long generateLong(Serializable obj) {
		// Example: at time 1000 ms with count 5 the key is 1000*65536+5 = 65536005. The mask keeps
		// only counts 0..65535, so counts that differ by 65536 give the same low bits.
		return (System.currentTimeMillis() << 16) + (getCount() & 0xFFFF);
	}

	public long generateLong(Connection conn, Serializable obj) {
		return generateLong(obj);
	}

	public String generate(Serializable obj) {
		return String.valueOf(generateLong(obj));
	}
	public String generate(Connection conn, Serializable obj) {
		return generate(obj);
	}

	/* Test Only*/
	public static void main(String[] args) throws Exception {		
		IdentifierGenerator gen = new CounterGenerator();
		for (int i = 0; i < 5; i++) {
			long result = Long.parseLong(gen.generate(null));
			System.out.println( result + " (" + Long.toHexString(result) + ")");
		}
	}

}
