/*
 * Gives empty defaults for each session callback, and validateClient accepts every address, so
 * subclasses override only the events they need.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOTcpChannel;

import java.net.InetSocketAddress;

public abstract class AbstractCodecSessionEvent implements CodecSessionEvent
{
	public void onCreated(InetSocketAddress sktAddr)
	{
		
	}

	public boolean validateClient(InetSocketAddress sktAddr)
	{
		return true;
	}

	public void onOpened(NIOTcpChannel channel)
	{
		
	}
	
	public void onClosed(InetSocketAddress sktAddr)
	{
		
	}

	public void onRecvCodecObjSync(InetSocketAddress sktAddr,CodecObject codecObj, CodecChannel channel)
	{
		
	}
}
