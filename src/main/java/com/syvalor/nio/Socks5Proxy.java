/*
 * SOCKS5 variant of SocketProxy listening on 1080 by default. It keeps a user-to-password table
 * and an anonymous-access flag, and uses Socks5ProxyHandler for selector events.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;

import java.util.Hashtable;

public class Socks5Proxy extends SocketProxy {
	protected boolean allowAnonymouse = true;

	/**
	 * Hashtable rejects null keys and values, so pushUserPwd with a null argument, or validateUser
	 * with a null user, throws NullPointerException.
	 */
	private Hashtable<String,String> userPwdMap = new Hashtable<String,String>();
	
	public Socks5Proxy() {
		this(null);
	}

	public Socks5Proxy(AbstractLogger logger) {
		super(logger);
		this.listenPort = 1080;

		// Overwrites the static name shared with SocketProxy for every instance.
		BUFFER_NAME = "Socks5ProxyBuffer";
	}

	protected NIOSelectHandler newNIOSelectHandler() {
		return new Socks5ProxyHandler(this);
	}
	
	public void pushUserPwd(String user, String pwd) {
		this.userPwdMap.put(user, pwd);
	}

	protected String getSupportedProps() {
		String msg = super.getSupportedProps();
		msg += "\r\nallowAnonymouse:[true|false]";
		return msg;
	};

	public static void main(String[] args) {
		String name = Socks5Proxy.class.getName();
		launchServer(name, args);
	}

	/**
	 * False for an unknown user; otherwise an exact, case-sensitive password comparison.
	 */
	public boolean validateUser(String user, String pwd) {
		String pwdTmp = this.userPwdMap.get(user);
		if (pwdTmp == null) {
			return false;
		}
		
		return pwdTmp.equals(pwd);
	}
	
	public boolean isAllowAnonymouse() {
		return allowAnonymouse;
	}

	public void setAllowAnonymouse(boolean allowAnonymouse) {
		this.allowAnonymouse = allowAnonymouse;
	}

	@Override
	protected void dumpServerInfo(StringBuffer sbf, boolean verbose) {
		super.dumpServerInfo(sbf, verbose);
		sbf.append(";allowAnonymouse:").append(this.allowAnonymouse);
	}
	
}
