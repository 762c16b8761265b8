package com.syvalor.nio.codec;

import java.nio.ByteBuffer;

/**
 * Mismatch handler that skips bytes until the next occurrence of the start token.
 */
public class FindNextCodecObject extends AbstractCodecObject implements MismatchHandlerCodecObj {
	
	private final byte[] token;
	public FindNextCodecObject(byte[] nextMsgStart){
		if(nextMsgStart == null || nextMsgStart.length <= 0){
			throw new RuntimeException("nextMsgStart is must not null or blank!");
		}
		this.token = nextMsgStart;
	}

	@Override
	public CodecMsgDef getCodecMsgDef() {
		// Has no message definition, so calling this always throws.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 用于找到可以处理的报文起点并移动buffer的position
	 */
	@Override
	public CodecResult decode(ByteBuffer bb) {
		int start = bb.position();
		int idx = CodecUtil.findEndToken(bb, token, bb.capacity(), null);
		if(idx < 0){
			// No token found: remaining bytes are consumed except a tail that may begin the token,
			// and PART is returned, so decoding waits for more data.
			bb.position(Math.max(start, bb.limit() - (token.length - 1)));
			return CodecResult.PART;
		}else{
			bb.position(idx);
			return CodecResult.OK;
		}
	}

}
