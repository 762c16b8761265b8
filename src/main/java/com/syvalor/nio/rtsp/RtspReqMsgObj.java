/*
 * Declares, once for all request objects, how an RTSP request is framed: a UTF-8 head of up to
 * 2048 bytes that ends at the blank CRLF CRLF line, then a body.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.AbstractCodecObject;
import com.syvalor.nio.codec.CodecMsgBlockDef;
import com.syvalor.nio.codec.CodecMsgDef;
import com.syvalor.nio.codec.convert.NetBodyConverter;
import com.syvalor.nio.codec.convert.NetReadableHeadConverter;
import com.syvalor.nio.codec.sign.EndTokenSign;
import com.syvalor.nio.codec.sign.Signature;

public class RtspReqMsgObj extends AbstractCodecObject {
	private static CodecMsgDef msgDef;

	static {
		byte[] endArr = new byte[] { '\r', '\n', '\r', '\n' };
		int maxLen = 2048;
		// The class names are plain strings matching RtspReqHead and RtspReqBody, so they must
		// follow any rename or move of those classes.
		CodecMsgBlockDef[] codecBlockDefs = {
				new CodecMsgBlockDef(
						new NetReadableHeadConverter(maxLen, endArr, "UTF-8",
								"com.syvalor.nio.rtsp.RtspReqHead"), "HEAD"),
				new CodecMsgBlockDef(new NetBodyConverter(
						"com.syvalor.nio.rtsp.RtspReqBody"), "BODY"), };

		Signature[] signatures = { new EndTokenSign(maxLen, endArr) };

		msgDef = new CodecMsgDef(codecBlockDefs, signatures, "RTSP_REQ");
	}

	@Override
	public CodecMsgDef getCodecMsgDef() {
		return msgDef;
	}
}
