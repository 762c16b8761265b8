package com.syvalor.nio.ssl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * 对ServerSocketChannel的SSL适配：accept返回服务端模式的SSLSocketChannel。
 * 选择器只接受JDK自身的通道,注册时使用getAdapteeChannel()返回的通道。
 */
public class SSLServerSocketChannel extends ServerSocketChannel implements AdaptableChannel
{
	private final ServerSocketChannel ssc;
	private final SSLContext sslContext;
	private boolean needClientAuth;
	private boolean wantClientAuth;

	public SSLServerSocketChannel(ServerSocketChannel ssc, SSLContext sslContext)
	{
		super(ssc.provider());
		this.ssc = ssc;
		this.sslContext = sslContext;
	}

	public Channel getAdapteeChannel()
	{
		return this.ssc;
	}

	public void setNeedClientAuth(boolean needClientAuth)
	{
		this.needClientAuth = needClientAuth;
	}

	public void setWantClientAuth(boolean wantClientAuth)
	{
		this.wantClientAuth = wantClientAuth;
	}

	@Override
	public SocketChannel accept() throws IOException
	{
		SocketChannel sc = this.ssc.accept();
		if (sc == null) return null;
		SSLEngine engine = this.sslContext.createSSLEngine();
		engine.setUseClientMode(false);
		if (this.needClientAuth)
			engine.setNeedClientAuth(true);
		else if (this.wantClientAuth)
			engine.setWantClientAuth(true);
		return new SSLSocketChannel(sc, engine);
	}

	@Override
	public ServerSocketChannel bind(SocketAddress local, int backlog) throws IOException
	{
		this.ssc.bind(local, backlog);
		return this;
	}

	@Override
	public <T> ServerSocketChannel setOption(SocketOption<T> name, T value) throws IOException
	{
		this.ssc.setOption(name, value);
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException
	{
		return this.ssc.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions()
	{
		return this.ssc.supportedOptions();
	}

	@Override
	public ServerSocket socket()
	{
		return this.ssc.socket();
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException
	{
		return this.ssc.getLocalAddress();
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException
	{
		this.ssc.close();
	}

	@Override
	protected void implConfigureBlocking(boolean block) throws IOException
	{
		this.ssc.configureBlocking(block);
	}

	public String toString()
	{
		return "SSL:" + this.ssc;
	}
}
