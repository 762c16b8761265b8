/*
 * Turns RTP packets that carry H.264 into an Annex B byte stream written to the context's
 * OutputStream. writeSpsPps writes the parameter sets, each after a start code. unpackRTPH264 is
 * called for each packet with the same H264StreamContext. It writes a start code plus the NAL unit
 * for single-NAL packets and reassembles FU-A fragments. It returns true once a whole NAL unit has
 * been written.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.convert.TestBitObject;

import java.io.IOException;
import java.io.OutputStream;

public class RTPPlayloadParser {

    /** 0                   1                   2                   3
        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |F|NRI|  Type   |
       +-+-+-+-+-+-+-+-+
       F：1个比特
            forbidden_zero_bit。在H.264规范中规定了这一位必须为0。
       NRI：2个比特
            nal_ref_idc。取00为前面的位时，标志这个NALU是可以随意丢弃而不影响图像回放，取大于00的值时，表示这个NALU对于重构图像很重要，值越大越重要。
       Type：5个比特
             nal_uint_type。该字段指示NALU的类型。有这些类型：
                0     没有定义
                1-23  NAL单元   单个 NAL 单元包
                24    STAP-A    单一时间的组合包
                25    STAP-B    单一时间的组合包
                26    MTAP16    多个时间的组合包
                27    MTAP24    多个时间的组合包
                28    FU-A      分片的单元
                29    FU-B      分片的单元
                30-31   没有定义
    */

    public static final int NAL_TYPE_SINGLE_NAL = 0x01;

    public static final int NAL_TYPE_SLICE = 0x01;
    public static final int NAL_TYPE_DPA   = 0x02;
    public static final int NAL_TYPE_DPB   = 0x03;
    public static final int NAL_TYPE_DPC   = 0x04;
    public static final int NAL_TYPE_IDR   = 0x05;
    public static final int NAL_TYPE_SEI   = 0x06;
    public static final int NAL_TYPE_SPS   = 0x07;
    public static final int NAL_TYPE_PPS   = 0x08;

    public static final int NAL_TYPE_STAP_A = 0x18;
    public static final int NAL_TYPE_STAP_B = 0x19;
    public static final int NAL_TYPE_MTAP_16= 0x1a;
    public static final int NAL_TYPE_MTAP_24= 0x1b;
    public static final int NAL_TYPE_FUA    = 0x1c;
    public static final int NAL_TYPE_FUB    = 0x1d;

    /**
     * Per-stream state passed to every call: os receives the output, and lastTimestamp is -1 until
     * the first packet, then holds the last RTP timestamp seen.
     */
    public static class H264StreamContext{
        OutputStream os;
        long lastTimestamp = -1;
    }

    /**
     * Annex B start codes that separate NAL units in the output stream.
     */
    public static final byte[] STARTCODE4  = { 0x00,0x00,0x00,0x01 };
    public static final byte[] STARTCODE3  = { 0x00,0x00,0x01 };

    /**
     * Each parameter set gets a 4-byte start code. sps and pps are the NAL units of the SDP's
     * sprop-parameter-sets, which already begin with their NAL header (0x67 SPS, 0x68 PPS).
     */
    public static void writeSpsPps(byte[] sps,byte[] pps,OutputStream os) throws IOException {
        // With a 10-byte sps and a 4-byte pps this writes 4+10+4+4 = 22 bytes.
        os.write(STARTCODE4);
        os.write(sps);

        os.write(STARTCODE4);
        os.write(pps);
    }

    public static boolean unpackRTPH264(RtpInTcpMsgObj rtpMsg,H264StreamContext context) throws IOException {
        // The header fields come from the HEAD bit-field block decoded by the codec definition; PT
        // is the RTP payload type.
        TestBitObject head = (TestBitObject)rtpMsg.getBizFieldValue("HEAD");
        int pt = ((Integer)head.getValue("PT")).intValue();
        boolean completed = false;
        byte[] payload = (byte[])rtpMsg.getBizFieldValue("PAYLOAD");
        // The NAL type is the low 5 bits of the first payload byte: 0x7C & 0x1F = 28 (FU-A) and
        // 0x65 & 0x1F = 5 (IDR).
        int nal = payload[0]&0x1F;

        OutputStream os = context.os;
        // Only payload type 96 is unpacked as H.264. Types 97 and 72 write nothing and return
        // false, and any other type throws.
        if (pt == 96) {
            byte[] startCode;
            if (context.lastTimestamp == -1) {
                startCode = STARTCODE4;
            }

            startCode = STARTCODE4;
            // The packet timestamp is stored in the context whenever it changes; whichever branch
            // runs, startCode ends up as the 4-byte code.
            long currTs = ((Long)rtpMsg.getBizFieldValue("TIMESTAMP"));
            if (context.lastTimestamp != currTs) {
                startCode = STARTCODE4;
                context.lastTimestamp = currTs;
            }else {
                startCode = STARTCODE4;
            }

            if (nal == NAL_TYPE_FUA) {
                // The top three bits of the FU header give the fragment's place: 0x80 marks the
                // first fragment, 0x40 the last and 0x00 a middle one.
                int head_ser = payload[1]&0xE0;

                if (head_ser == 0x80) {
                    os.write(startCode);
                    // 分片起始包：取payload[0]的F,NRI(payload[0]&0xe0)与payload[1]中的原NAL类型(payload[1]&0x1f)
                    // 组成原NAL头，加上startcode之后进行组装，如：00 00 00 01 65 0xXX 0xXX... 表示一帧的开始
                    int nal_fua = (payload[0]&0xE0)|(payload[1]&0x1F);
                    os.write(nal_fua);
                    // Bytes 0 and 1 are the FU indicator and the FU header, so only the fragment
                    // data from offset 2 onward is copied.
                    os.write(payload,2,payload.length-2);

                }else if(head_ser == 0x40) {
                    os.write(payload,2,payload.length-2);
                    // The last fragment completes the NAL unit; first and middle fragments leave
                    // completed false.
                    completed = true;
                }else {
                    os.write(payload,2,payload.length-2);
                }
            }else if(nal >= NAL_TYPE_SLICE && nal <= NAL_TYPE_STAP_A-1){
                os.write(startCode);
                os.write(payload);
                completed = true;
            }else {
                // Type 0, the aggregation types 24 to 27, FU-B and types 30 to 31 are all
                // rejected.
                throw new RuntimeException("unsupport rtp nal_unit_type["+nal+"]");
            }
        }else if (pt == 97 || pt == 72) {
        }else {
            throw new RuntimeException("unsupport rtp payload type["+pt+"]");
        }
        return completed;
    }
}
