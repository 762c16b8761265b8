/*
 * Codec definition for an RTP packet carried inside an RTSP TCP connection. The packet starts with
 * a 4-byte interleave prefix: the 0x24 marker, a channel number and a 16-bit big-endian length.
 * The 12-byte RTP header and the payload follow. The definition is built once in the static block
 * and every instance returns it from getCodecMsgDef.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.AbstractCodecObject;
import com.syvalor.nio.codec.CodecMsgBlockDef;
import com.syvalor.nio.codec.CodecMsgDef;
import com.syvalor.nio.codec.convert.ConverterManager;
import com.syvalor.nio.codec.convert.FixedBinConverter;
import com.syvalor.nio.codec.convert.FixedHexStrConverter;
import com.syvalor.nio.codec.convert.LenInContextVarBinConverter;
import com.syvalor.nio.codec.convert.UnsignedInt1Converter;
import com.syvalor.nio.codec.convert.UnsignedInt2Converter;
import com.syvalor.nio.codec.convert.UnsignedInt4Converter;
import com.syvalor.nio.codec.sign.FixedPosContentSign;
import com.syvalor.nio.codec.sign.Signature;

// rtsp tcp有多个协议共用一个通道，RTP包以0x24开头的交织帧传输
public class RtpInTcpMsgObj extends AbstractCodecObject{

    private static CodecMsgDef msgDef;
    static {
        ConverterManager cnvtMgr = ConverterManager.getInstance();

        // Bit-field layout of the first 4 RTP header bytes, exposing V, P, X, CC, M, PT and
        // SEQNUM; unpackRTPH264 reads PT from it.
        String json = "{type:'TEST_BIT_FIXED_BIN',length:4,"
            +"testBitDef:'V:6_2,P:5,X:4,CC:0_4,M:15,PT:8_7,SEQNUM:16_16'}";
        // Blocks are decoded in order. DATA_LEN counts the whole RTP packet, so the payload is
        // that length minus the 12 header bytes: a DATA_LEN of 1400 gives a 1388-byte payload.
        CodecMsgBlockDef[] codecBlockDefs = {
            new CodecMsgBlockDef(new FixedBinConverter(1),                // 1字节：0x24
                "MAGIC_NUM"),
            new CodecMsgBlockDef(UnsignedInt1Converter.INSTANCE,          // 1字节的整型：通道号
                "CHANNEL_NUM"
            ),
            new CodecMsgBlockDef(UnsignedInt2Converter.INSTANCE_BIGEND,   // 整字节：2位整型
                "DATA_LEN"),

            // ---------------------------------
            // RTP包头:
            new CodecMsgBlockDef(cnvtMgr.getConverter(json),
                "HEAD"),
            new CodecMsgBlockDef(UnsignedInt4Converter.INSTANCE_BIGEND,   // 整字节：4位整型
                "TIMESTAMP"),
            new CodecMsgBlockDef(
                new FixedHexStrConverter(4),                              // 4字节的原始数据
                "SSRC"
            ),

            // ---------------------------------
            // RTP载荷:
            new CodecMsgBlockDef(
                new LenInContextVarBinConverter("DATA_LEN",-12),
                "PAYLOAD")
        };

        byte[] magicByte = new byte[]{0x24};
        // A frame is recognised only when byte 0 is 0x24, which sets interleaved RTP apart from
        // the other protocols sharing the connection.
        Signature[] signatures = new Signature[]{
            new FixedPosContentSign(0, magicByte),
        };

        msgDef = new CodecMsgDef(codecBlockDefs,signatures,"RTP_TCP");
    }

    @Override
    public CodecMsgDef getCodecMsgDef() {
        return msgDef;
    }
}
