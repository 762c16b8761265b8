/*
 * Contract for every type-specific writer: append one JSON value for obj to the writer.
 */
package com.syvalor.json.ser;

import java.io.IOException;
import java.io.Writer;

/**
 * json序列化器
 *
 */
public interface Serializer{
	public void doIt(Writer writer,Object obj) throws IOException;
}
