/*
 * Codec definition for a bare RTP packet: the same 12-byte header layout as the interleaved form,
 * without the 4-byte prefix, with the payload taking every remaining byte. It is built once in the
 * static block and returned by every instance.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.AbstractCodecObject;
import com.syvalor.nio.codec.CodecMsgBlockDef;
import com.syvalor.nio.codec.CodecMsgDef;
import com.syvalor.nio.codec.convert.AnyConverter;
import com.syvalor.nio.codec.convert.ConverterManager;
import com.syvalor.nio.codec.convert.FixedHexStrConverter;
import com.syvalor.nio.codec.convert.UnsignedInt4Converter;
import com.syvalor.nio.codec.sign.AnySign;
import com.syvalor.nio.codec.sign.Signature;

public class RtpMsgObj extends AbstractCodecObject{

    private static CodecMsgDef msgDef;
    static {
        ConverterManager cnvtMgr = ConverterManager.getInstance();

        // Bit-field layout of the first 4 header bytes, exposing V, P, X, CC, M, PT and SEQNUM.
        String json = "{type:'TEST_BIT_FIXED_BIN',length:4,"
            +"testBitDef:'V:6_2,P:5,X:4,CC:0_4,M:15,PT:8_7,SEQNUM:16_16'}";
        CodecMsgBlockDef[] codecBlockDefs = {
            // ---------------------------------
            // RTP包头:
            new CodecMsgBlockDef(cnvtMgr.getConverter(json),
                "HEAD"),
            new CodecMsgBlockDef(UnsignedInt4Converter.INSTANCE_BIGEND,   // 整字节：4位整型
                "TIMESTAMP"),
            new CodecMsgBlockDef(
                new FixedHexStrConverter(4),                              // 4字节的原始数据
                "SSRC"),

            // ---------------------------------
            // RTP载荷:
            new CodecMsgBlockDef(AnyConverter.INSTANCE,
                "PAYLOAD")
        };
        // AnySign places no condition on the content, so no marker byte is checked when matching
        // input to this definition.
        Signature[] signatures = new Signature[]{
            AnySign.INSTANCE,
        };

        msgDef = new CodecMsgDef(codecBlockDefs,signatures,"RTP");
    }

    @Override
    public CodecMsgDef getCodecMsgDef() {
        return msgDef;
    }
}
