/*
 * Selector manager that serves only server sockets waiting for accept events, on a non-daemon
 * thread. registerServerSktChnl binds a ServerAcceptChannel to this manager with OP_ACCEPT.
 * doSelectionKey passes acceptable keys to the handler's doAccept.
 */
package com.syvalor.nio;

import com.syvalor.nio.channel.ServerAcceptChannel;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

/**
 * 单独处理accept的selector，并mgr其下的serverSocke
 *
 */
public class NIOSelectorAcceptMgr extends NIOSelectorMgr {

	public NIOSelectorAcceptMgr(String selectorName, AbstractLogger logger) {
		super(selectorName, logger);
		// Overrides the base default of true, so this selector's thread keeps the JVM alive.
		this.daemon = false;
	}

	public ServerAcceptChannel registerServerSktChnl(ServerSocketChannel ssChnl,NIOServer server) throws IOException{
		return new ServerAcceptChannel(ssChnl,server,this,SelectionKey.OP_ACCEPT);
	}

	@Override
	protected void doSelectionKey(SelectionKey selKey,NIOSelectHandler nioHandler) {
		if(selKey.isAcceptable()){
			nioHandler.doAccept(selKey);
		}else if(selKey.isReadable()|| selKey.isWritable() || selKey.isConnectable()){
			// Read, write or connect readiness here is an error; doSelect catches it and closes
			// that key's channel.
			throw new RuntimeException("NIOSelectorAcceptConnMgr not supported read or write or connect!");
		}

	}

}
