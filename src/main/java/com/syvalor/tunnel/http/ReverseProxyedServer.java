/*
 * Subclass of ProxyedServer that adds nothing; its constructor passes all arguments straight
 * through.
 */
package com.syvalor.tunnel.http;

import com.syvalor.nio.http.ProxyedServer;

public class ReverseProxyedServer extends ProxyedServer
{
	public ReverseProxyedServer(String serverName,String keepSessMode,String regExp,boolean dynAddNode)
	{
		super(serverName,keepSessMode,regExp,dynAddNode);
	}
}
