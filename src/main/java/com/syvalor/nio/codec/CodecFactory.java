/*
 * Contract CodecChannel relies on to choose a decoder for incoming bytes, look up codec objects by
 * business name, and tell whether a name is a response type.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOChannel;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface CodecFactory {

	CodecObject parseCodecObject(ByteBuffer bb, NIOChannel channel,
			InetSocketAddress rmtAddr) throws NoMatchingCodecObjectException;

	CodecObject getCodecObject(String bizName);

	boolean containsResp(String bizName);

	interface MismatchStrategy{
		MismatchHandlerCodecObj onMismatch(ByteBuffer bb, NIOChannel channel);
	}
}
