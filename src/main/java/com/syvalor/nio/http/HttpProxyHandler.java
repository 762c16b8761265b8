/*
 * Routes selector read and write events to the channel object attached to each key, which is
 * either a client-side HttpProxyChannel or a backend HttpProxyedChannel. New client sockets are
 * wrapped as HttpProxyChannel. When a backend connection attempt ends, afterConnect updates the
 * owning ClusterNode and either hands the channel to the node or retries until the proxy's
 * configured limit, then reports failure.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.SocketProxyHandler;
import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.nio.channel.HttpProxyedChannel;
import com.syvalor.util.log.AbstractLogger;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class HttpProxyHandler extends SocketProxyHandler {

	public HttpProxyHandler(HttpProxy server) {
		super(server);
	}

	@Override
	protected NIOTcpChannel registerClientImpl(SocketChannel clientChnl, NIOSelectorMgr selMgr) {
		// Client channels start out interested only in OP_READ, because a request has to arrive
		// before anything can be written back.
		return new HttpProxyChannel(clientChnl, (HttpProxy)server, selMgr, SelectionKey.OP_READ);
	}

	@Override
	public void doRead(SelectionKey selKey) {
		Object att;
		try {
			att = selKey.attachment();
			// A null attachment fails both instanceof tests, and its getClass() then throws
			// NullPointerException. That exception, like the IllegalArgumentException below, is
			// caught and passed to handleDoSelKeyError.
			if(att instanceof HttpProxyChannel) {
				HttpProxyChannel ch = (HttpProxyChannel)att;
				ch.readData();
			}
			else if(att instanceof HttpProxyedChannel) {
				HttpProxyedChannel pc = (HttpProxyedChannel)att;
				pc.readData();
			}
			else {
				throw new IllegalArgumentException("unsupported class:"+att.getClass());
			}
		}
		catch(Exception e) {
			this.handleDoSelKeyError(selKey, e);
		}
	}

	@Override
	public void doWrite(SelectionKey selKey) {
		Object att;
		try {
			att = selKey.attachment();
			if(att instanceof HttpProxyChannel) {
				HttpProxyChannel ch = (HttpProxyChannel)att;
				ch.writeData();
			}
			else if(att instanceof HttpProxyedChannel) {
				HttpProxyedChannel pc = (HttpProxyedChannel)att;
				pc.writeData();
			}
			else {
				throw new IllegalArgumentException("unsupported class:"+att.getClass());
			}
		}
		catch(Exception e) {
			this.handleDoSelKeyError(selKey, e);
		}
	}

	@Override
	protected void afterConnect(boolean connected, NIOTcpChannel chnl) {
		HttpProxyedChannel hpdc = (HttpProxyedChannel)chnl;
		ClusterNode node = hpdc.getNode();
		// The node's pending-connection count drops once for every finished attempt, on success
		// and on failure alike.
		node.DecReqProxyedChnlCnt();
		if(connected) {
			node.recvNewProxyedChnl(hpdc);
			node.connectNodeSuccNofify();
		}
		else {
			int retryCnt = hpdc.getRetryInstCnt();
			HttpProxy hp = (HttpProxy) server;
			int maxRetry = hp.getRetryConnProxyedChnlCnt();
			AbstractLogger logger = hp.getLogger();
			// Example: with a limit of 2, failures seen at counts 0 and 1 become retries 1 and 2.
			// A third failure, at count 2, calls connectNodeFailedNotify. Each retry passes the
			// same channel object, with its raised count, back to instProxyedChnl.
			if(retryCnt < maxRetry) {
				++retryCnt;
				hpdc.setRetryInstCnt(retryCnt);
				if(logger != null) logger.warn("create HttpProxyedChannel retry_"+retryCnt+" it!");
				hpdc.getNode().instProxyedChnl(hpdc);
			}
			else {
				node.connectNodeFailedNotify();
				if(logger != null) logger.error("create HttpProxyedChannel retry max!");
			}
		}
	}

}
