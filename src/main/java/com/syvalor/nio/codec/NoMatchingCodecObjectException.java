/*
 * Checked exception thrown when no codec object recognises the incoming bytes.
 */
package com.syvalor.nio.codec;

public class NoMatchingCodecObjectException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public NoMatchingCodecObjectException() {
		super();
	}
	
	public NoMatchingCodecObjectException(String message) {
		super(message);
	}

}
