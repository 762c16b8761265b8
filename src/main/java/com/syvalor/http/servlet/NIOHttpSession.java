/*
 * Exposes the shared session implementation as a servlet HttpSession bound to the given server.
 */
package com.syvalor.http.servlet;

import com.syvalor.http.service.AbstractHttpServer;
import com.syvalor.http.service.AbstractHttpSession;

import javax.servlet.http.HttpSession;

public class NIOHttpSession extends AbstractHttpSession implements HttpSession
{
	public NIOHttpSession(AbstractHttpServer server)
	{
		super(server);
	}
}
