/*
 * Declares, once for all response objects, how an RTSP response is framed: a UTF-8 head of up to
 * 2048 bytes ending at the blank CRLF CRLF line, then a body.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.AbstractCodecObject;
import com.syvalor.nio.codec.CodecMsgBlockDef;
import com.syvalor.nio.codec.CodecMsgDef;
import com.syvalor.nio.codec.convert.NetBodyConverter;
import com.syvalor.nio.codec.convert.NetReadableHeadConverter;
import com.syvalor.nio.codec.sign.EndTokenSign;
import com.syvalor.nio.codec.sign.Signature;

public class RtspRespMsgObj extends AbstractCodecObject {
	private static CodecMsgDef msgDef;

	static {
		byte[] endArr = new byte[] { '\r', '\n', '\r', '\n' };
		int maxLen = 2048;
		// The strings give RtspRespHead and RtspRespBody by full class name and must track any
		// rename or move of those classes.
		CodecMsgBlockDef[] codecBlockDefs = {
				new CodecMsgBlockDef(new NetReadableHeadConverter(maxLen, endArr, "UTF-8",
						"com.syvalor.nio.rtsp.RtspRespHead"), "HEAD"),
				new CodecMsgBlockDef(new NetBodyConverter("com.syvalor.nio.rtsp.RtspRespBody"), "BODY"), };

		Signature[] signatures = { new EndTokenSign(maxLen, endArr) };

		msgDef = new CodecMsgDef(codecBlockDefs, signatures, "RTSP_RESP");
	}

	@Override
	public CodecMsgDef getCodecMsgDef() {
		return msgDef;
	}
}
