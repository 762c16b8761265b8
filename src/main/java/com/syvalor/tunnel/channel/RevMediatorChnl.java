package com.syvalor.tunnel.channel;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SocketProxy;
import com.syvalor.tunnel.RevMediatorCtl;
import com.syvalor.tunnel.cmd.TunnelCmdResult;
import com.syvalor.tunnel.http.ReverseHttpMediator;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/*
 * 从服务端接收到命令，建立此数据通道
 * */
public class RevMediatorChnl extends NIOTcpChannel {
	protected final int dataMaxLen = 64;
	protected ByteBuffer bb;
	
	protected TunnelCmdResult resultObj;

	@Override
	protected void afterConstruction(Object custArg) {
		super.afterConstruction(custArg);
		resultObj = (TunnelCmdResult) custArg;
		bb = ByteBuffer.allocate(dataMaxLen);
		String sktCmd="CTL_PXY_CHNL:";
		bb.put(sktCmd.getBytes());
		
		String reqCmdId = resultObj.getCmdId()+"\r\n";
		bb.put((byte)(reqCmdId.length()+1));
		bb.put(reqCmdId.getBytes());
		
		bb.flip();
	}

	public RevMediatorChnl(SocketChannel sktChnl, SocketProxy server, NIOSelectorMgr selMgr, int ops,
			TunnelCmdResult resultObj) {
		super(sktChnl, server, selMgr, ops, resultObj);
	}



	@Override
	public void readData() throws IOException {
		// 不可能来这里
		throw new RuntimeException("RevMediatorChnl.readData is impossible");
	}

	public void sendCmdResultInfo() {
		ReverseCtlChnl ctlChnl = ((RevMediatorCtl)server).getCtlChannel();
		if(ctlChnl==null || ctlChnl.isClosed()) {
			return;
		}
		NIOSelectorMgr selMgr = ctlChnl.getSelMgr();
		if(Thread.currentThread()==selMgr.getThread()) {
			ctlChnl.pushCmd(getResultObj());
		}
		else {// 通过队列操作，让selector线程来完成
			selMgr.addWork(ctlChnl.new PushCmdWork(getResultObj()));
			selMgr.wakeup();
		}
	}

	@Override
	public void writeData() {
		SocketChannel sc = (SocketChannel)selKey.channel();
		AbstractLogger logger = server.getLogger();
		int len=0;
		try {
			len = sc.write(bb);
		} catch (IOException e) {
			if (logger != null) {
				logger.error("RevMediatorChnl.writeData error", e);
			}
			this.close("RevMediatorChnl.writeData error:" + e.toString());
			resultObj.setResult("FAIL");
			this.sendCmdResultInfo();// 通知服务端
			return;
		}
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
			logger.debug("write data:" + len + ";channel:" + sc);
		}
		if (bb.remaining() > 0) {
			return;
		}
		else {
			bb.clear();
			try {
				selKey.interestOps(SelectionKey.OP_READ);
				this.afterSendCmd();
			}
			catch(Exception e) {
				logger.error("RevMediatorChnl.afterSendCmd error", e);
			}
		}
	}

	private void afterSendCmd() {
		if(this.server instanceof ReverseHttpMediator){
			resultObj.setResult("OK");
			this.sendCmdResultInfo();
		}
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
			logger.info("mediator channel change to proxy channel:" + selKey.channel());
		}
		RevMediatorCtl revCtl = (RevMediatorCtl)this.server;
		NIOTcpChannel chnl = revCtl.mediator2ProxyChannel(this);
		if(chnl!=null && chnl.isClientReq()) {
			this.getNIOServer().IncRecClientCnt();
		}
	}


	@Override
	public void selKeyInterestOps() {
		// 首次连接不执行
	}

	public TunnelCmdResult getResultObj() {
		return this.resultObj;
	}

}
