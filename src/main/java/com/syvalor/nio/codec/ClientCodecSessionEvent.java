/*
 * Base client session callbacks with empty bodies and a timeout of 10*60*1000; subclasses override
 * only what they need.
 */
package com.syvalor.nio.codec;

import java.net.InetSocketAddress;

public class ClientCodecSessionEvent
{
	public int getTimeout()	{	return 10*60*1000;	}
	public void onConnect(boolean isConnected, ClientCodecChannel channel)	{	}
	public void onRecvCodecObj(CodecObject codecObj, ClientCodecChannel channel)	{	}
	public void onClosed(InetSocketAddress sktAddr, ClientCodecChannel channel)	{	}
}
