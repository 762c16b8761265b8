/*
 * Signature that matches every buffer, even an empty one, without reading it, and whose rule check
 * always passes. A single shared instance is exposed.
 */
package com.syvalor.nio.codec.sign;

import java.nio.ByteBuffer;

/**任意签名,无签名*/
public class AnySign implements Signature{

	public static final String KEY="ANY";
	
	private AnySign(){}
	
	public static final AnySign INSTANCE=new AnySign();
	
	@Override
	public Boolean matches(ByteBuffer bb) {
		return true;
	}

	@Override
	public String checkRule() {
		return null;
	}
	

}
