/*
 * UDP endpoint that receives RTCP packets for one RTSP client context. Each received packet is
 * counted in the context's statistics, dumped to standard output when debug is on, and answered
 * with a fixed 4-byte message sent back to its sender. The codec factory is loaded once per class.
 * start installs it together with the event handler before the datagram server starts.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.nio.codec.CodecFactory;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.SignatureCodecFactory;
import com.syvalor.nio.udp.NIODatagram;
import com.syvalor.nio.udp.NIOUdpChannel;
import com.syvalor.nio.udp.UdpEvent;

public class RtcpSession extends NIODatagram {

    private RtspClientContext context;
    private class RtcpEvent implements UdpEvent{
        @Override
        public void onRecvCodecObj(NIOUdpChannel.UdpEndPoint udpEndPoint, CodecObject codecObj) {
            // One packet and its decoded data length are added to the shared counters.
            context.rtspDataStat.incRtcp(1, codecObj.getDataLength());

            if (context.debug) {
                // The totals are read after the increment, so they include this packet.
                int cnt = context.rtspDataStat.rtcpPkgCnt.get();
                int len = context.rtspDataStat.rtcpBytes.get();
                int localPort = udpEndPoint.getUdpChannel().getSocket().getLocalPort();
                String msg = "------------------------------RTCP------------------------------\r\n";
                msg += new StringBuilder("recv:").append("[local:")
                .append(localPort)
                .append(";RTCP:")
                .append(udpEndPoint.getSocketAddress())
                .append("],pkg cnt:").append(cnt)
                .append(";data len:").append(len)
                .append(";\r\n")
                .append(codecObj)
                .toString();
                System.out.println(msg);
            }

            //RTCP协议有无应答信息交互?
            CodecFactory cf = ((NIODatagram)udpEndPoint.getUdpChannel().getServer()).getCodecFactory();
            // The reply goes back through the same channel to the address the packet came from.
            CodecObject co = cf.getCodecObject("ANY");
            co.setBizFieldValue("ANY", new byte[]{1,2,3,4});
            udpEndPoint.getUdpChannel().pushWriteObj(udpEndPoint.getSocketAddress(), co);
        }
    }
    public RtcpSession(RtspClientContext context){
        this.context = context;
        this.setSyncDoWithRecvObj(true);
    }
    public int getPort(){
        return this.getBindPort();
    }

    /**
     * Loaded from the rtcpMsg.json classpath resource when the class initialises, and shared by
     * every session.
     */
    static SignatureCodecFactory codecFactory;
    static {
        codecFactory = new SignatureCodecFactory();
        codecFactory.reloadFromJsonResource("com/syvalor/nio/rtsp/rtcpMsg.json", null);
    }
    @Override
    public void start() {
        // The factory and the event handler are set before super.start, so both are in place when
        // the parent server starts.
        setCodecFactory(codecFactory);
        this.setAdminConsoleOpen(false);// 没有控制信息
        this.setUdpEvent(new RtcpEvent());
        super.start();
    }
    @Override
    public void stop() {
        super.stop();
    }
}
