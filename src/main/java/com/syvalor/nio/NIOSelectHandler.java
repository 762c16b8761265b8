/*
 * Dispatches selector events to the channel attached to a SelectionKey. Read and write events call
 * the channel's readData or writeData and then have it reset its interest ops. Connect events
 * finish a pending TCP connect and switch the key to read. Any exception is routed to
 * handleDoSelKeyError, which logs it and closes the channel. doAccept throws in this class, and
 * afterConnect is an empty hook, so subclasses can override both.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * select事件处理类，必须线程安全
 * 
 */
public class NIOSelectHandler{
	/**
	 * Used only by doConnect, to get the logger; the other paths log through the channel's own
	 * server.
	 */
	protected final NIOSelectorsServer server;
	
	public NIOSelectHandler(NIOSelectorsServer server){
		this.server = server;
	}
	
	/**
	 * Logs through the channel's server logger when one exists, then closes the channel with the
	 * exception text as the reason. If the attachment is not a NIOChannel (null included), nothing
	 * is closed: e is wrapped in a RuntimeException naming the attachment's class, so the failure
	 * reaches the selector loop instead.
	 */
	public static void handleDoSelKeyError(SelectionKey selKey,Exception e){
		Object att = selKey.attachment();
		if(att instanceof NIOChannel){
			NIOChannel chnl = (NIOChannel)att;

			AbstractLogger logger = chnl.getServer().getLogger();
			if(logger != null){
				logger.error(new StringBuilder("NIOServerHandler.doSelectionKey error(close:").append(chnl.toString()).append("):").toString(),e);
			}			
			chnl.close(e.toString());
		}else{
			throw new RuntimeException(new StringBuilder("selKey.attachment() must return NIOChannel!but it's ").append(att != null?att.getClass():null).toString(),e);
		}
	}
	
	public void doRead(SelectionKey selKey){
		try{
			Object att = selKey.attachment();
			if(att instanceof NIOChannel){
				NIOChannel chnl = (NIOChannel)att;
				chnl.readData();
				// Runs only when readData returned normally; an exception skips it and goes
				// straight to closing the channel.
				chnl.selKeyInterestOps();//重新设置关注的事件
			}else{
				throw new IllegalArgumentException(new StringBuilder("unsupported class:").append(att.getClass()).toString());
			}	
		}catch(Exception e){
			handleDoSelKeyError(selKey,e);
		}
	}
	
	public void doWrite(SelectionKey selKey){
		try{
			Object att = selKey.attachment();
			if(att instanceof NIOChannel){
				NIOChannel chnl = (NIOChannel)att;
				chnl.writeData();
				// As in doRead, interest ops are recomputed only after a write that did not throw.
				chnl.selKeyInterestOps();//重新设置关注的事件
			}else{
				throw new IllegalArgumentException(new StringBuilder("unsupported class:").append(att.getClass()).toString());
			}	
		}catch(Exception e){
			handleDoSelKeyError(selKey,e);
		}
	}
	/**
	 * The base handler cannot accept; a handler used with an accept selector must override this.
	 */
	protected void doAccept(SelectionKey selKey){
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Hook run in doConnect's finally block. connected is false both when finishConnect returned
	 * false and when it threw.
	 */
	protected void afterConnect(boolean connected,NIOTcpChannel chnl){}
	
	public void doConnect(SelectionKey selKey) {
		try{
			Object att = selKey.attachment();
			if (att instanceof NIOTcpChannel) {
				NIOTcpChannel chnl = (NIOTcpChannel)att;
				final AbstractLogger logger = server.getLogger();
				boolean connected = false;
				final SocketChannel sktChnl = chnl.getSktChnl();
				String sktChnlStr = sktChnl.toString();
				try {
					// A false result means the connect is still pending; this code closes the
					// channel rather than waiting for another connect event.
					connected = sktChnl.finishConnect();
					if (connected) {
						// 连接完成后去掉连接监听,改为监听读
						selKey.interestOps(SelectionKey.OP_READ);
						if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
							logger.info(new StringBuilder("ClientChannel connect [").append(
									chnl.getRemoteSocketAddress()).append("] ok!").toString());
						}
					} else {
						chnl.close(
								new StringBuilder("finishConnect[").append(sktChnlStr).append("] return false!").toString());
					}
				} catch (Exception e) {
					if(logger != null){
						StringBuilder msg = new StringBuilder("connect to [").append(sktChnlStr).append("] error");
						logger.error(msg.toString(),e);
					}
					chnl.close(
							new StringBuilder("connect error:").append(e.toString()).toString());
				}finally{
					// The finally block makes the hook run after success, after a false
					// finishConnect and after an exception, and in the last two cases the channel
					// is already closed.
					afterConnect(connected,chnl);
				}
				
				
			} else {
				throw new IllegalArgumentException(new StringBuilder("unsupported class:").append(att.getClass()).toString());
			}			
		}catch(Exception e){
			handleDoSelKeyError(selKey,e);
		}

	}

}
