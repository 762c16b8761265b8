/*
 * Selector handler for the SOCKS5 proxy. Accepted sockets become Socks5ProxyChannel instances
 * registered for OP_READ, so the client's first bytes are read at once. Reads and writes on those
 * channels go to the channel itself; any other attachment falls back to SocketProxyHandler. Any
 * exception is passed to handleDoSelKeyError.
 */
package com.syvalor.nio;

import com.syvalor.nio.channel.Socks5ProxyChannel;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class Socks5ProxyHandler extends SocketProxyHandler {
	public Socks5ProxyHandler(Socks5Proxy socks5Proxy) {
		super(socks5Proxy);
	}

	@Override
	protected NIOTcpChannel registerClientImpl(SocketChannel clientChnl,
			NIOSelectorMgr selMgr) {
		return new Socks5ProxyChannel(clientChnl, (Socks5Proxy) this.server,
				selMgr, SelectionKey.OP_READ);
	}

	/*
	 * receive channel-trigger
	 */
	public void doRead(SelectionKey selKey) {
		try {
			Object att = selKey.attachment();
			if (att instanceof Socks5ProxyChannel) {
				Socks5ProxyChannel proxyChnl = (Socks5ProxyChannel) att;
				proxyChnl.readData();
			} else {
				// Attachments of other types, such as SocketProxyChnl target connections, take the
				// parent path, which rejects anything else.
				super.doRead(selKey);
			}
		} catch (Exception e) {
			this.handleDoSelKeyError(selKey, e);
		}
	}

	public void doWrite(SelectionKey selKey) {
		try {
			Object att = selKey.attachment();
			if (att instanceof Socks5ProxyChannel) {
				Socks5ProxyChannel proxyChnl = (Socks5ProxyChannel) att;
				proxyChnl.writeData();
			} else {
				super.doWrite(selKey);
			}
		} catch (Exception e) {
			this.handleDoSelKeyError(selKey, e);
		}
	}
}
