package com.syvalor.tunnel.channel;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.tunnel.RevCmdCtl;
import com.syvalor.tunnel.RevMediatorLsnr;
import com.syvalor.tunnel.cmd.TunnelCmd;
import com.syvalor.tunnel.cmd.TunnelHeartbeatCmd;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/*
 * 控制通道，不到万不得以不要关闭它
 * */
public abstract class ReverseCtlChnl extends NIOTcpChannel {
	protected int ctlChnlHeartbeatTime = 2*60*1000;// 未使用时间，发送一次心跳指令
	protected final int dataMaxLen = 512;
	private ByteBuffer readBb;// 服务端可能发来多条报文，因为一个读到时指令可能因网络原因而只读了一部分，另一部分可能包含在下一条报文
	private ByteBuffer writeBb;

	// 定义状态
	public static final int STATUS_DOING = 1;
	public static final int STATUS_WAIT = 2;

	private int state = STATUS_WAIT;
	/*
	 * 封装接收命令或发送指令对像; 只由selector线程访问,所以这里不同步
	 */
	protected RevCmdCtl revCmdCtl;
	protected TunnelCmd currCmd;

	public class PushCmdWork implements Runnable{
		TunnelCmd cmd;
		public PushCmdWork(TunnelCmd cmd) {
			this.cmd = cmd;
		}
		
		@Override
		public void run() {
			ReverseCtlChnl.this.pushCmd(this.cmd);
		}

	}
	
	public class RecvCmdResultWork implements Runnable{
		String reqCmdId;
		String msg;
		public RecvCmdResultWork(String cmdId,String msg) {
			this.reqCmdId = cmdId;
			this.msg = msg;
		}
		
		@Override
		public void run() {
			ReverseCtlChnl.this.doRecvCmdResult(reqCmdId,msg);
		}

	}

	public ReverseCtlChnl(SelectionKey selKey, NIOSelectorsServer server, NIOSelectorMgr selMgr) {
		super(selKey, server, selMgr, null);
	}
	public ReverseCtlChnl(SelectableChannel selectableChnl, NIOSelectorsServer server, NIOSelectorMgr selMgr,
			int ops) {
		super(selectableChnl, server, selMgr, ops, null);
	}

	protected void afterConstruction(Object custArg) {
		super.afterConstruction(custArg);

		readBb = ByteBuffer.allocate(dataMaxLen);
		writeBb = ByteBuffer.allocate(dataMaxLen);
		if (server instanceof RevMediatorLsnr) {
			revCmdCtl = ((RevMediatorLsnr) server).getRevCmdCtl();
		} else {
			revCmdCtl = new RevCmdCtl();
		}
	}

	@Override
	public int getSelectTimeout(long now, NIOSelectorMgr selMgr) {
		long idelTime = now - this.getLastUsed();
		if (idelTime >= ctlChnlHeartbeatTime) {
			pushCmd(TunnelHeartbeatCmd.INSTANCE);
			return 0;
		}
		return (int) (ctlChnlHeartbeatTime - idelTime);
	}

	@Override
	public boolean isClientReq() {
		return false;
	}

//---------start:send cmd------------------------------
	private void sendMsg(String msg) {
		writeBb.clear();
		writeBb.put((msg + "\r\n").getBytes());
		writeBb.flip();
		selKey.interestOps(SelectionKey.OP_WRITE);
	}

	private void sendCmd() {// selector线程处理
		currCmd = revCmdCtl.getCmd();
		if (currCmd != null) {
			String cmdStr = currCmd.getSocketCmdLine();
			this.sendMsg(cmdStr);
		} else {
			selKey.interestOps(SelectionKey.OP_READ);
			state = STATUS_WAIT;
		}
	}

	/*
	 * 不可大批量调用此方法,因为执行方式由队列维持缓存，好让selector调度， 避免此类批量导至OOM问题
	 */
	public void pushCmd(TunnelCmd cmd) {// 非selector线程必需进入同步队列
		if (Thread.currentThread() != this.getSelMgr().getThread()) {
			throw new RuntimeException("pushCmd only invoke selector thread!");
		}
		revCmdCtl.pushCmd(cmd);
		if (state == STATUS_WAIT) {
			state = STATUS_DOING;
			sendCmd();
		}
	}

	protected void executeCmd(String cmdId, String cmdStr) {// cmdStr:CTL_NEW_CONN(无\r\n),可覆盖此方法
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
			logger.info("receive cmd:cmdId:" + cmdId + ";cmd:" + cmdStr);
		}
	}

	public void doRecvCmdResult(String cmdId, String msg) {
		TunnelCmd cmd = revCmdCtl.getDoneCmd(cmdId);
		if (cmd == null) {
			throw new RuntimeException("not found cmdObj:" + cmdId + ";cmd:" + msg);
		}
		cmd.setResult(msg);
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
			logger.info("receive cmdResult:" + cmd);
		}
		cmd.chkAndDoResult();
	}

	protected void doABlockMsg(String msg) {
		int delPos = msg.lastIndexOf(":");
		if (delPos == -1) {
			throw new RuntimeException("unsupported msg:" + msg);
		}
		String cmdId = msg.substring(delPos + 1);
		msg = msg.substring(0, delPos);
		if (msg.startsWith("CTL_")) {
			this.executeCmd(cmdId, msg);
		} else {
			this.doRecvCmdResult(cmdId, msg);
		}
	}

	protected void parseReadData() {
		readBb.flip();
		int len = readBb.limit();
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
			String tmp = new String(readBb.array(), 0, len);
			logger.debug("parseReadData:[" + tmp + "]");
		}
		int startIndex = 0;
		for (int i = startIndex; i < len; i++) {
			if (readBb.get(i) == '\r') {
				byte[] msgBytes;
				if (i + 1 < len) {
					if (readBb.get(i + 1) == '\n') {
						msgBytes = new byte[i - startIndex];
						for (int j = 0; j < msgBytes.length; j++) {
							msgBytes[j] = readBb.get(startIndex++);
						}
						startIndex = i + 2;// 去除\r\n
						i++;
						// 有一条消息完整
					} else {
						throw new RuntimeException("expect \\r\\n");
					}
				} else {
					break;
				}
				String msg = new String(msgBytes);
				doABlockMsg(msg);
			}
		}
		if (startIndex == len) {
			readBb.clear();
			// 无更多数据时，发送下一条指命
			sendCmd();
		} else {
			readBb.position(startIndex);
			readBb.compact();// 此时是把未读完的数据移动到position
		}
	}

	@Override
	public void readData() throws IOException {// 通讯当前线程,selector线程
		state = STATUS_DOING;

		SocketChannel sc = (SocketChannel) selKey.channel();
		int len = sc.read(readBb);
		AbstractLogger logger = server.getLogger();
		if (selKey.interestOps() == SelectionKey.OP_WRITE && logger != null) {
			logger.warn("interestOps is OP_WRITE in ReverseCtlChnl.readData???");
		}
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
			logger.debug("read data:" + len + ";channel:" + sc);
		}
		if (len > 0) {
			this.parseReadData();
			return;
		}
		if (len == -1) {
			this.close("socket peer close");
			return;
		}
	}

	protected void afterSendCmd() { // afterSendData,selector线程
		// 发送命名完成
		if (currCmd != null && currCmd.hasResult()) {
			//发送完成后即出队，避免等待服务端的结果返回后再进行发送
			revCmdCtl.pushDoneCmd(currCmd);
			AbstractLogger logger = server.getLogger();
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
				logger.info("send cmd ok:" + currCmd);
			}
		}
	}

	public void writeData() throws IOException {
		SocketChannel sc = (SocketChannel) selKey.channel();
		int len = sc.write(writeBb);
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)) {
			logger.debug("write data:" + len + ";channel:" + sc);
		}
		if (writeBb.remaining() > 0) {
			return;
		}

		writeBb.clear();
		try {
			this.afterSendCmd();
		}
		catch(Exception e) {
			logger.error("afterSendCmd error", e);
		}
		// 可能还有下一条指令再发送或等待
		sendCmd();
	}

	@Override
	public void selKeyInterestOps() {
	}

	public void toString(StringBuffer sbf) {
		super.toString(sbf);
		sbf.append(";state:");
		if (state == STATUS_WAIT) {
			sbf.append("wait");
		} else if (state == STATUS_DOING) {
			sbf.append("doing");
		} else {
			sbf.append(state);
		}
		sbf.append(";currCmd:").append(currCmd);
	}

}
