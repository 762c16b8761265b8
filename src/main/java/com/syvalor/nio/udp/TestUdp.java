/*
 * Runs an interactive datagram server that encodes and decodes a single text message type, prints
 * every message it receives and replies to those starting with "return". Console commands of the
 * form sendMsg:ip:port:msgText queue a message to any address through the server's channel.
 */
package com.syvalor.nio.udp;

import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOServerCmdHandler;
import com.syvalor.nio.codec.AbstractCodecObject;
import com.syvalor.nio.codec.CodecMsgBlockDef;
import com.syvalor.nio.codec.CodecMsgDef;
import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.SignatureCodecFactory;
import com.syvalor.nio.codec.convert.TextEndTokenConverter;
import com.syvalor.nio.codec.sign.EndTokenSign;
import com.syvalor.nio.codec.sign.Signature;

import java.io.IOException;

public class TestUdp {
	
	/**
	 * Only messages whose text starts with "return" get a reply, sent to the sender's address as
	 * "recv:" plus the received text plus "@" and the current time in milliseconds.
	 */
	public static class UdpEvent1 implements UdpEvent {
		public void onRecvCodecObj(NIOUdpChannel.UdpEndPoint udpEndPoint, CodecObject codecObj){
			System.out.println("recv from ["+udpEndPoint.getSocketAddress()+"] data:\r\n"+codecObj);
			NIODatagram dg = (NIODatagram)udpEndPoint.udpChannel.getServer();
			String msg = (String)codecObj.getBizFieldValue("MSG");
			if(msg.startsWith("return")) {
				MsgObj msgObj = (MsgObj)dg.getCodecFactory().getCodecObject("MSG").newInstance();
				msgObj.setBizFieldValue("MSG", "recv:"+codecObj.getBizFieldValue("MSG")+"@"+System.currentTimeMillis());
				udpEndPoint.udpChannel.pushWriteObj(udpEndPoint.socketAddress, msgObj);
			}
		}
	}
	
	/**
	 * Message with one field, MSG, converted as GBK text of up to 1000 bytes and ended by a
	 * two-byte token, with a matching end-token signature.
	 */
	public static class MsgObj extends AbstractCodecObject{
		private static CodecMsgDef msgDef;
		
		static{
			CodecMsgBlockDef[] codecBlockDefs = new CodecMsgBlockDef[]{
				new CodecMsgBlockDef(new TextEndTokenConverter(1000,new byte[2],"GBK"),"MSG")
			};
			Signature[] signatures = new Signature[]{
				new EndTokenSign(1000,new byte[2])
			};
			msgDef = new CodecMsgDef(codecBlockDefs, signatures, "MSG");
		}
		
		public CodecMsgDef getCodecMsgDef() {
			return msgDef;
		}
	}
	
	private static class TestCmdHandler extends NIOServerCmdHandler {
		@Override
		protected boolean customDoWithCmd(NIOSelectorsServer server, String cmdLine)
				throws IOException {
			String[] cmds = cmdLine.split(":");
			if(cmds[0].equals("sendMsg") && cmds.length == 4) {
				String ip = cmds[1];
				int port = Integer.parseInt(cmds[2]);
				String msg = cmds[3];
				NIODatagram dg = (NIODatagram)server;
				// The object registered with the factory is only used to obtain a new instance,
				// which is then filled and queued.
				MsgObj msgObj = (MsgObj)dg.getCodecFactory().getCodecObject("MSG");
				msgObj = (MsgObj)msgObj.newInstance();
				msgObj.setBizFieldValue("MSG", msg+"@"+System.currentTimeMillis());
				((NIODatagram)server).getUdpChannel().pushWriteObj(ip, port, msgObj);
				return true;
			}
			// False marks the line as not handled by this handler.
			return false;
		}
		@Override
		protected String getSupportedCmds() {
			return "sendMsg:ip:port:msgText"+System.getProperty("line.separator")+super.getSupportedCmds();
		}
	}
	
	public static void main(String[] args) {
		NIODatagram nioDatagram = new NIODatagram();
		// An optional first argument sets the bind port; otherwise the server keeps its own
		// default.
		if(args.length > 0) {
			int port = Integer.parseInt(args[0]);
			nioDatagram.setBindPort(port);
		}
		SignatureCodecFactory codecFactory = new SignatureCodecFactory();
		codecFactory.addCodecObject(new MsgObj()); 
		nioDatagram.setCodecFactory(codecFactory);
		nioDatagram.setInteractive(true);
		nioDatagram.setAdminConsoleOpen(false);
		nioDatagram.setCmdHandler(new TestCmdHandler());
		nioDatagram.setUdpEvent(new UdpEvent1());
		nioDatagram.start();
	}

}
