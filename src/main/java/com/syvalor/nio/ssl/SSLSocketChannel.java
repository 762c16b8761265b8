package com.syvalor.nio.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

/**
 * 对SocketChannel的SSL适配(基于SSLEngine)：read返回解密后的应用数据,write加密后写出。
 * 非阻塞模式下由调用者按handshake返回的事件驱动握手;选择器注册使用getAdapteeChannel()。
 * 已解密未读出的数据见decrypted(),已加密未写出的数据见encrypted()。
 */
public class SSLSocketChannel extends SocketChannel implements SecureChannel, AdaptableChannel
{
	private final SocketChannel sc;
	private final SSLEngine engine;
	private ByteBuffer netIn;   //从网络读入,未解密(写模式)
	private ByteBuffer appIn;   //已解密,未被读出(写模式)
	private ByteBuffer netOut;  //已加密,未写出(写模式)
	private boolean finished;
	private boolean eof;        //网络已读到结束

	public SSLSocketChannel(SocketChannel sc, SSLEngine engine)
	{
		super(sc.provider());
		this.sc = sc;
		this.engine = engine;
		int pktSize = engine.getSession().getPacketBufferSize();
		int appSize = engine.getSession().getApplicationBufferSize();
		this.netIn = ByteBuffer.allocate(pktSize);
		this.appIn = ByteBuffer.allocate(appSize * 2);
		this.netOut = ByteBuffer.allocate(pktSize);
		try
		{
			engine.beginHandshake();
		} catch (SSLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public Channel getAdapteeChannel()
	{
		return this.sc;
	}

	public boolean finished()
	{
		return this.finished;
	}

	public int encrypted()
	{
		return this.netOut.position();
	}

	public int decrypted()
	{
		return this.appIn.position();
	}

	public boolean isShutdown()
	{
		return this.eof || this.engine.isInboundDone();
	}

	/**
	 * 推进握手,返回下一步需要关注的事件(OP_READ/OP_WRITE),握手结束后finished()为true。
	 */
	public int handshake(int oldValidOps) throws IOException
	{
		while (true)
		{
			if (this.netOut.position() > 0)
			{
				this.flush();
				if (this.netOut.position() > 0)
					return SelectionKey.OP_WRITE;
			}
			HandshakeStatus hs = this.engine.getHandshakeStatus();
			switch (hs)
			{
			case NEED_TASK:
				this.runTasks();
				break;
			case NEED_WRAP:
				if (this.wrap(ByteBuffer.allocate(0)).getStatus() == Status.CLOSED)
				{
					this.flush();
					throw new SSLException("ssl closed when handshake");
				}
				break;
			case NEED_UNWRAP:
			case NEED_UNWRAP_AGAIN:
				if (hs == HandshakeStatus.NEED_UNWRAP_AGAIN || this.netIn.position() > 0)
				{
					Status st = this.unwrap();
					if (st == Status.OK) break;
					if (st == Status.CLOSED) throw new SSLException("ssl closed when handshake");
				}
				int len = this.sc.read(this.netIn);
				if (len < 0)
				{
					this.eof = true;
					throw new SSLException("socket closed when handshake");
				}
				if (len == 0) return SelectionKey.OP_READ;
				break;
			default:
				this.finished = true;
				return 0;
			}
		}
	}

	private void runTasks()
	{
		Runnable task;
		while ((task = this.engine.getDelegatedTask()) != null)
			task.run();
	}

	//加密src到netOut
	private SSLEngineResult wrap(ByteBuffer src) throws IOException
	{
		while (true)
		{
			SSLEngineResult res = this.engine.wrap(src, this.netOut);
			if (res.getStatus() == Status.BUFFER_OVERFLOW)
			{
				if (this.netOut.position() > 0) return res; //等待写出后再加密
				this.netOut = enlarge(this.netOut, this.engine.getSession().getPacketBufferSize());
				continue;
			}
			if (res.getHandshakeStatus() == HandshakeStatus.NEED_TASK) this.runTasks();
			return res;
		}
	}

	//解密netIn到appIn,返回状态:BUFFER_UNDERFLOW表示需要更多网络数据
	private Status unwrap() throws IOException
	{
		this.netIn.flip();
		try
		{
			while (true)
			{
				SSLEngineResult res = this.engine.unwrap(this.netIn, this.appIn);
				if (res.getStatus() == Status.BUFFER_UNDERFLOW && this.netIn.limit() == this.netIn.capacity())
				{
					ByteBuffer bb = ByteBuffer.allocate(Math.max(this.netIn.capacity() * 2,
							this.engine.getSession().getPacketBufferSize()));
					bb.put(this.netIn);
					bb.flip();
					this.netIn = bb;
					continue;
				}
				if (res.getHandshakeStatus() == HandshakeStatus.NEED_TASK) this.runTasks();
				return res.getStatus();
			}
		} finally
		{
			this.netIn.compact();
		}
	}

	private static ByteBuffer enlarge(ByteBuffer bb, int size)
	{
		ByteBuffer nbb = ByteBuffer.allocate(bb.capacity() + size);
		bb.flip();
		nbb.put(bb);
		return nbb;
	}

	//尽量把netIn中完整的记录解密到appIn(appIn留有一个记录的空间时)
	private Status unwrapAll() throws IOException
	{
		Status st = Status.OK;
		int appSize = this.engine.getSession().getApplicationBufferSize();
		while (this.netIn.position() > 0 && this.appIn.remaining() >= appSize)
		{
			st = this.unwrap();
			if (st != Status.OK) break;
			HandshakeStatus hs = this.engine.getHandshakeStatus();
			if (hs == HandshakeStatus.NEED_WRAP)
			{
				this.wrap(ByteBuffer.allocate(0));
				this.flush();
			}
		}
		return st;
	}

	/**
	 * 读出已解密的缓存数据,不读网络
	 */
	public int readFromCache(ByteBuffer dst)
	{
		this.appIn.flip();
		int n = Math.min(this.appIn.remaining(), dst.remaining());
		if (n > 0)
		{
			ByteBuffer tmp = this.appIn.duplicate();
			tmp.limit(tmp.position() + n);
			dst.put(tmp);
			this.appIn.position(this.appIn.position() + n);
		}
		this.appIn.compact();
		return n;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		if (this.appIn.position() == 0)
		{
			while (true)
			{
				Status st = this.unwrapAll();
				if (this.appIn.position() > 0) break;
				if (st == Status.CLOSED || this.engine.isInboundDone()) return -1;
				if (this.eof) return -1;
				int len = this.sc.read(this.netIn);
				if (len < 0)
				{
					this.eof = true;
					try
					{
						this.engine.closeInbound();
					} catch (SSLException e)
					{
						//对端未发送close_notify
					}
					return -1;
				}
				if (len == 0) return 0;
			}
		}
		int n = this.readFromCache(dst);
		this.unwrapAll();
		return n;
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException
	{
		long n = 0;
		for (int i = offset; i < offset + length; i++)
		{
			if (!dsts[i].hasRemaining()) continue;
			int len = this.read(dsts[i]);
			if (len < 0) return n == 0 ? -1 : n;
			n += len;
			if (dsts[i].hasRemaining()) break;
		}
		return n;
	}

	@Override
	public int write(ByteBuffer src) throws IOException
	{
		this.flush();
		if (this.netOut.position() > 0) return 0;
		int n = 0;
		while (src.hasRemaining())
		{
			SSLEngineResult res = this.wrap(src);
			n += res.bytesConsumed();
			if (res.getStatus() == Status.CLOSED) throw new SSLException("ssl engine is closed");
			this.flush();
			if (res.getStatus() != Status.OK || this.netOut.position() > 0) break;
		}
		return n;
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException
	{
		long n = 0;
		for (int i = offset; i < offset + length; i++)
		{
			n += this.write(srcs[i]);
			if (srcs[i].hasRemaining()) break;
		}
		return n;
	}

	/**
	 * 写出已加密的数据
	 */
	public void flush() throws IOException
	{
		if (this.netOut.position() == 0) return;
		this.netOut.flip();
		try
		{
			this.sc.write(this.netOut);
		} finally
		{
			this.netOut.compact();
		}
	}

	public boolean shutdown() throws IOException
	{
		this.engine.closeOutbound();
		while (!this.engine.isOutboundDone())
		{
			SSLEngineResult res = this.wrap(ByteBuffer.allocate(0));
			if (res.getStatus() != Status.OK) break;
		}
		this.flush();
		return this.netOut.position() == 0;
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException
	{
		try
		{
			if (this.finished && this.sc.isConnected()) this.shutdown();
		} catch (IOException e)
		{
			//关闭时不再处理close_notify发送错误
		} finally
		{
			this.sc.close();
		}
	}

	@Override
	protected void implConfigureBlocking(boolean block) throws IOException
	{
		this.sc.configureBlocking(block);
	}

	@Override
	public SocketChannel bind(SocketAddress local) throws IOException
	{
		this.sc.bind(local);
		return this;
	}

	@Override
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException
	{
		this.sc.setOption(name, value);
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException
	{
		return this.sc.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions()
	{
		return this.sc.supportedOptions();
	}

	@Override
	public SocketChannel shutdownInput() throws IOException
	{
		this.sc.shutdownInput();
		return this;
	}

	@Override
	public SocketChannel shutdownOutput() throws IOException
	{
		this.sc.shutdownOutput();
		return this;
	}

	@Override
	public Socket socket()
	{
		return this.sc.socket();
	}

	@Override
	public boolean isConnected()
	{
		return this.sc.isConnected();
	}

	@Override
	public boolean isConnectionPending()
	{
		return this.sc.isConnectionPending();
	}

	@Override
	public boolean connect(SocketAddress remote) throws IOException
	{
		return this.sc.connect(remote);
	}

	@Override
	public boolean finishConnect() throws IOException
	{
		return this.sc.finishConnect();
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException
	{
		return this.sc.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException
	{
		return this.sc.getLocalAddress();
	}

	public String toString()
	{
		return "SSL:" + this.sc;
	}
}
