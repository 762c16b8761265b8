/*
 * Declares one getter, getBizMessage, that returns a message string.
 */
package com.syvalor.util;

public interface BizMessage
{
	public String getBizMessage();
}
