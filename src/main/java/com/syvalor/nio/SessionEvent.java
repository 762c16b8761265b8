/*
 * Callbacks for a TCP session's life: creation, client validation, opening and close.
 */
package com.syvalor.nio;

import java.net.InetSocketAddress;

public interface SessionEvent {
	void onCreated(InetSocketAddress remoteAddr);

	boolean validateClient(InetSocketAddress remoteAddr);

	public void onOpened(NIOTcpChannel chnl);

	public void onClosed(InetSocketAddress remoteAddr);
}
