package com.syvalor.web.validate;

/**
 * Thrown when a request parameter fails its validator; the message is the hint shown to the caller.
 */
public class ValidateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ValidateException(String msg) {
		super(msg);
	}

	public ValidateException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
