package com.syvalor.nio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvalor.AppProcess;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.syvalor.nio.ConsoleServerRun;

public class CodecServerTest
{
	static final String FACTORY = "com/syvalor/nio/codec/T_NIO_codecFactory.json";

	/** Answers ECHO_REQ with ECHO_RESP carrying the same SEQ and "echo:"+TEXT. */
	public static class EchoEvent extends AbstractCodecSessionEvent
	{
		public void onRecvCodecObjAsync(InetSocketAddress addr, CodecObject req, CodecChannel chnl)
		{
			CodecObject resp = ((CodecServer) chnl.getServer()).getCodecFactory().getCodecObject("ECHO_RESP");
			String text = "echo:" + req.getBizFieldValue("TEXT");
			resp.setBizFieldValue("TAG", "ER");
			resp.setBizFieldValue("SEQ", req.getBizFieldValue("SEQ"));
			resp.setBizFieldValue("LEN", text.getBytes(StandardCharsets.UTF_8).length);
			resp.setBizFieldValue("TEXT", text);
			chnl.pushWriteObj(resp);
		}
	}

	@Test(timeout = 30000)
	public void clientRequestIsDecodedDispatchedAndAnswered() throws Exception
	{
		CodecServer server = new CodecServer();
		server.setServerName("T_NIO_CodecServer");
		server.setAdminConsoleOpen(false);
		server.setLogToFile(false);
		server.setListenIp("127.0.0.1");
		int port = AppProcess.freePort();
		server.setListenPort(port);
		server.setCodecFactory(new SignatureCodecFactory(FACTORY, null));
		BizNameEventDispatcher dispatcher = new BizNameEventDispatcher();
		dispatcher.reloadFromJsonResource("com/syvalor/nio/codec/T_NIO_codecDispatcher.json", null);
		server.setSessionEvent(dispatcher);
		server.start();

		CodecClient client = new CodecClient();
		client.setServerName("T_NIO_CodecClient");
		client.setLogToFile(false);
		client.setCodecFactory(new SignatureCodecFactory(FACTORY, null));
		client.start();
		try
		{
			WaitConnResult conn = client.connectServer("127.0.0.1", port, new ClientCodecSessionEvent());
			assertTrue("connected", conn.waitDone(5000));
			ClientCodecChannel chnl = conn.getCltChannel();
			for (int seq = 1; seq <= 2; seq++)
			{
				CodecObject req = client.getCodecFactory().getCodecObject("ECHO_REQ");
				String text = "h\u00e9llo " + seq;
				req.setBizFieldValue("TAG", "EQ");
				req.setBizFieldValue("SEQ", (long) seq);
				req.setBizFieldValue("LEN", text.getBytes(StandardCharsets.UTF_8).length);
				req.setBizFieldValue("TEXT", text);
				WaitResult wr = chnl.pushWriteObj(req);
				assertTrue("answered", wr.waitDone(5000));
				CodecObject resp = ((WaitRespResult) wr).getResponseObj();
				assertEquals("ECHO_RESP", resp.getCodecMsgDef().getBizName());
				assertEquals("echo:" + text, resp.getBizFieldValue("TEXT"));
				assertEquals(String.valueOf(seq), String.valueOf(resp.getBizFieldValue("SEQ")));
			}
		} finally
		{
			client.stop();
			server.stop();
		}
	}
}
