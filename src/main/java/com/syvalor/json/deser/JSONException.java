/*
 * Checked exception for JSON errors, built from either a message or a cause.
 */
package com.syvalor.json.deser;

public class JSONException extends Exception{
	private static final long serialVersionUID = 5894276831604379907L;

	public JSONException(String message) {
		super(message);
	}
	public JSONException(Throwable t) {
		super(t);
	}
}
