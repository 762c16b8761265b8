/*
 * Handles read, write and connect readiness for channels, passing each ready bit to the handler in
 * that order.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;

import java.nio.channels.SelectionKey;

/**
 * 处理读写的selectormgr
 * 
 */
public class NIOSelectorRWMgr extends NIOSelectorMgr {

	public NIOSelectorRWMgr(String selectorName, AbstractLogger logger) {
		super(selectorName,logger);
	}


	@Override
	protected void doSelectionKey(SelectionKey selKey,
			NIOSelectHandler nioHandler) {
		// Captured once, so later handlers act on the bits that were ready at dispatch time.
		int readyOps = selKey.readyOps();
		if((readyOps & SelectionKey.OP_READ) != 0){
			nioHandler.doRead(selKey);
			Object att = selKey.attachment();
			// If the read closed the TCP channel, the write and connect steps are skipped for this
			// key.
			if(att instanceof NIOTcpChannel && ((NIOTcpChannel)att).isClosed()){
				return;
			}
		}
		if((readyOps & SelectionKey.OP_WRITE) != 0){
			nioHandler.doWrite(selKey);
		}
		if((readyOps & SelectionKey.OP_CONNECT) != 0){
			nioHandler.doConnect(selKey);	
		}
		if((readyOps & SelectionKey.OP_ACCEPT) != 0){
			// Accept readiness is an error here; doSelect catches it and closes the channel.
			throw new RuntimeException("NIOSelectorRWMgr not supported accept!");
		}			
	}

}
