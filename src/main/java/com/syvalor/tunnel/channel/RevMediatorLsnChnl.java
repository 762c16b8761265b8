package com.syvalor.tunnel.channel;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SocketProxy;
import com.syvalor.tunnel.RevMediatorLsnr;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

/*
 * 代表一个控制通道或数据通道,由RevMediatorLsnr产生
 * */
public class RevMediatorLsnChnl extends NIOTcpChannel {
	protected final int dataMaxLen = 32;
	protected ByteBuffer bb;
	protected int readChnlTypeDataTimeout = 2 * 60 * 1000;// 2分钟还没啦此通道类型消息,结束此通道

	public RevMediatorLsnChnl(SelectableChannel selectableChnl, NIOSelectorsServer server, NIOSelectorMgr selMgr,
			int ops) {
		super(selectableChnl, server, selMgr, ops, null);
	}

	protected void afterConstruction(Object custArg) {
		super.afterConstruction(custArg);

		bb = ByteBuffer.allocate(dataMaxLen);
	}

	@Override
	public boolean isClientReq() {
		return false;
	}

	@Override
	public int getSelectTimeout(long now, NIOSelectorMgr selMgr) {
		long idelTime = now - this.getLastUsed();
		if (idelTime >= readChnlTypeDataTimeout) {
			AbstractLogger logger = server.getLogger();
			String msg = "RevMediatorLsnChnl.readChnlTypeDataTimeout[" + readChnlTypeDataTimeout + "]";
			if (logger != null) {
				logger.warn(msg + ",skt:" + this.getSocketString());
			}
			this.close(msg);
			return 0;
		}
		return (int) (readChnlTypeDataTimeout - idelTime);
	}

	@Override
	public void readData() throws IOException {
		SocketChannel sc = (SocketChannel) selKey.channel();
		// 只读到头信息的末尾:其后的数据(如被代理服务先发的数据)属于此通道转换成的代理通道
		// CTL_CTL_CHNL:0\r\n 16字节; CTL_PXY_CHNL:(1字节长度)cmdId\r\n 13+长度字节
		if (bb.position() < 14) {
			bb.limit(14);
		} else {
			bb.limit(new String(bb.array(), 0, 12).equals("CTL_PXY_CHNL") ? Math.max(16, 13 + bb.get(13)) : 16);
		}
		int len = sc.read(bb);
		AbstractLogger logger = server.getLogger();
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

	private void parseReadData() {
		bb.flip();
		int len = bb.limit();
		boolean needGetData = false;
		if (len > 64) {
			throw new RuntimeException("data protocol error,expect head info len must be <=64");
		}
		if (len >= 16) {
			byte[] msgBytes = new byte[len - 2];// 不要\r\n
			bb.get(msgBytes);
			String msg = new String(msgBytes);
			int pos = msg.lastIndexOf(':');
			if (pos == -1) {
				throw new RuntimeException("unsupported msg:" + msg);
			}
			String chnlType = msg.substring(0, pos);
			if (chnlType.equals("CTL_PXY_CHNL")) {
				// 格式:CTL_PXY_CHNL:(1字节长度)cmdId\r\n
				int resetLen = bb.get(13);
				int allLen = 13 + resetLen;
				if (len == allLen) {
					String reqCmdId = msg.substring(14);
					recProxyedChnl(reqCmdId);
				} else {
					if (len > allLen) {
						throw new RuntimeException(
								"data protocol error,expect CTL_PXY_CHNL len must be "
										+ allLen + " but " + len);
					} else {
						// 继续读报文
						needGetData = true;
					}
				}
			} else {
				if (chnlType.equals("CTL_CTL_CHNL")) {
					if (len != 16) {
						throw new RuntimeException("data protocol error,expect CTL_CTL_CHNL len must be 16!");
					}
					if (bb.get(len - 1) != '\n' || bb.get(len - 2) != '\r') {
						throw new RuntimeException(
								"data protocol error,expect CTL_CTL_CHNL over \\r\\n!");
					}
					ReverseProxyCtlChnl ctlChnl = new ReverseProxyCtlChnl(selKey, (SocketProxy) server, selMgr);
					selKey.attach(ctlChnl);
					this.recCtlChnl(ctlChnl);
				} else {
					throw new RuntimeException("unsupported chnlType:" + chnlType);
				}
			}
		} else {
			needGetData = true;
		}
		if (needGetData) {
			// 如果是读数据，则要重置buffer
			bb.position(bb.limit());
			bb.limit(bb.capacity());
		}

	}

	protected void recCtlChnl(ReverseProxyCtlChnl ctlChnl) {
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)) {
			logger.warn("recieve a control channel:" + selKey.channel());
		}
		RevMediatorLsnr rsmlSer = (RevMediatorLsnr)server;
		rsmlSer.getRevProxyCtl().recvCtlChannel(ctlChnl);
	}
	protected void recProxyedChnl(String reqCmdId) {
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)) {
			logger.info("recieve a proxy channel:" + selKey.channel());
		}
		RevMediatorLsnr rsmlSer = (RevMediatorLsnr)server;
		rsmlSer.getRevProxyCtl().recvProxyedChannel(this,reqCmdId);
	}

	@Override
	public void writeData() throws IOException {
		throw new RuntimeException("RevMediatorLsnChnl.writeData is impossible");
	}

	@Override
	public void selKeyInterestOps() {
		// 首次连接不执行
	}

}
