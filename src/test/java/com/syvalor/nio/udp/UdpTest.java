package com.syvalor.nio.udp;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.syvalor.nio.codec.CodecObject;
import com.syvalor.nio.codec.SignatureCodecFactory;

public class UdpTest
{
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	static int freeUdpPort() throws Exception
	{
		try (DatagramSocket ds = new DatagramSocket(0, LOOPBACK))
		{
			return ds.getLocalPort();
		}
	}

	static DatagramPacket receive(DatagramSocket ds) throws Exception
	{
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		ds.receive(p);
		return p;
	}

	@Test(timeout = 30000)
	public void forwardsDatagramsToTheTargetAndRepliesBack() throws Exception
	{
		try (final DatagramSocket target = new DatagramSocket(0, LOOPBACK); DatagramSocket client = new DatagramSocket(0, LOOPBACK))
		{
			target.setSoTimeout(5000);
			client.setSoTimeout(5000);
			UdpForward forward = new UdpForward();
			forward.setServerName("T_NIO_UdpForward");
			forward.setAdminConsoleOpen(false);
			forward.setLogToFile(false);
			forward.setBindIp("127.0.0.1");
			int port = freeUdpPort();
			forward.setBindPort(port);
			forward.setProxyedIp("127.0.0.1");
			forward.setProxyedPort(target.getLocalPort());
			forward.start();
			try
			{
				byte[] data = "ping".getBytes(StandardCharsets.UTF_8);
				client.send(new DatagramPacket(data, data.length, new InetSocketAddress(LOOPBACK, port)));
				DatagramPacket got = receive(target);
				assertEquals("ping", new String(got.getData(), 0, got.getLength(), StandardCharsets.UTF_8));
				byte[] reply = "pong".getBytes(StandardCharsets.UTF_8);
				target.send(new DatagramPacket(reply, reply.length, got.getSocketAddress()));
				DatagramPacket back = receive(client);
				assertEquals("pong", new String(back.getData(), 0, back.getLength(), StandardCharsets.UTF_8));
				assertEquals("the reply comes from the forward port", port, back.getPort());
			} finally
			{
				forward.stop();
			}
		}
	}

	/** Answers ECHO_REQ with ECHO_RESP to the sender. */
	public static class EchoUdpEvent implements UdpEvent
	{
		public void onRecvCodecObj(NIOUdpChannel.UdpEndPoint ep, CodecObject req)
		{
			NIODatagram dg = (NIODatagram) ep.udpChannel.getServer();
			CodecObject resp = dg.getCodecFactory().getCodecObject("ECHO_RESP");
			String text = "echo:" + req.getBizFieldValue("TEXT");
			resp.setBizFieldValue("TAG", "ER");
			resp.setBizFieldValue("SEQ", req.getBizFieldValue("SEQ"));
			resp.setBizFieldValue("LEN", text.getBytes(StandardCharsets.UTF_8).length);
			resp.setBizFieldValue("TEXT", text);
			ep.udpChannel.pushWriteObj(ep.getSocketAddress(), resp);
		}
	}

	@Test(timeout = 30000)
	public void datagramWithCodecFactoryReceivesAndAnswers() throws Exception
	{
		SignatureCodecFactory factory = new SignatureCodecFactory("com/syvalor/nio/codec/T_NIO_codecFactory.json", null);
		NIODatagram dg = new NIODatagram();
		dg.setServerName("T_NIO_Datagram");
		dg.setAdminConsoleOpen(false);
		dg.setLogToFile(false);
		dg.setBindIp("127.0.0.1");
		int port = freeUdpPort();
		dg.setBindPort(port);
		dg.setCodecFactory(factory);
		dg.setUdpEvent(new EchoUdpEvent());
		dg.start();
		try (DatagramSocket client = new DatagramSocket(0, LOOPBACK))
		{
			client.setSoTimeout(5000);
			CodecObject req = factory.getCodecObject("ECHO_REQ");
			req.setBizFieldValue("TAG", "EQ");
			req.setBizFieldValue("SEQ", 7L);
			req.setBizFieldValue("LEN", 3);
			req.setBizFieldValue("TEXT", "udp");
			ByteBuffer bb = ByteBuffer.allocate(256);
			req.encode(bb);
			client.send(new DatagramPacket(bb.array(), bb.position(), new InetSocketAddress(LOOPBACK, port)));
			DatagramPacket p = receive(client);
			CodecObject resp = factory.getCodecObject("ECHO_RESP");
			resp.decode(ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength())));
			assertEquals("echo:udp", resp.getBizFieldValue("TEXT"));
			assertEquals(7L, resp.getBizFieldValue("SEQ"));
		} finally
		{
			dg.stop();
		}
	}
}
