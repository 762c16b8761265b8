package com.syvalor.web;

import java.io.IOException;

/**
 * A request that keeps its head and body so they can be read (e.g. logged) after the body was
 * consumed.
 */
public interface CacheHttpRequest {
	public String getRequestHeadAsStr();

	public byte[] getRequestBodyByteArr() throws IOException;

	public String getRequestBodyAsStr(String charset) throws IOException;
}
