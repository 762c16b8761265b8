/*
 * A client-side codec channel that hands each decoded object to a ClientCodecSessionEvent, either
 * on a thread pool or on the calling thread. It also ties closing the channel to a pending
 * connection wait. Callers supply the session event and the wait object through setters. Without a
 * session event, received objects are dropped and the client timeout is 0.
 */
package com.syvalor.nio.codec;

import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOSelectorsServer;
import com.syvalor.task.ThreadPool;
import com.syvalor.util.log.AbstractLogger;

import java.nio.channels.SelectableChannel;

public class ClientCodecChannel extends CodecChannel
{
	// 本类层使用，socketIO层不使用
	protected ClientCodecSessionEvent sessionEvent;
	/**
	 * Pending connection result; if still unfinished when the channel closes, it is completed with
	 * a null result and the close cause.
	 */
	private WaitConnResult waitConn;
	
	public ClientCodecChannel(
			SelectableChannel selectableChnl,
			NIOSelectorsServer server, NIOSelectorMgr selMgr, final int ops)
	{
		super(selectableChnl, server, selMgr, ops);
	}

	@Override
	public boolean isClientReq()
	{
		return false;
	}

	@Override
	protected void recvCodecObject(final CodecObject recObj)
	{
		if(sessionEvent!=null)
		{
			if(server instanceof CodecServer)
			{
				CodecServer codecServer = (CodecServer)server;
				// For a CodecServer, its syncDoWithRecvObj flag alone decides, and its own thread
				// pool is used.
				if(!codecServer.syncDoWithRecvObj)
				{
					ThreadPool tp = codecServer.getThreadPool();
					try
					{
						// The catch covers only submitting the task; an exception thrown by the
						// handler later occurs on the pool thread and is not logged here.
						tp.run(new Runnable()	{
							public void run()	{
								sessionEvent.onRecvCodecObj(recObj, ClientCodecChannel.this);
							}});
					}
					catch (Exception e)
					{
						AbstractLogger logger = getServer().getLogger();
						String msg = new StringBuilder("onRecvCodecObj async error:\r\n").append(recObj.toString()).toString();
						AbstractLogger.errorMsg(logger, msg, e);
					}
				}
				else
				{
					// Synchronous delivery runs on the calling thread, and any exception from the
					// handler propagates to the caller.
					sessionEvent.onRecvCodecObj(recObj, ClientCodecChannel.this);
				}
			}
			else
			{
				// Other server types decide by their IsUseThreadPool setting instead.
				if(server.IsUseThreadPool())
				{
					ThreadPool tp = server.getThreadPool();
					try
					{
						tp.run(new Runnable()	{
							public void run()	{
								sessionEvent.onRecvCodecObj(recObj, ClientCodecChannel.this);
							}});
					}
					catch (Exception e)
					{
						AbstractLogger logger = getServer().getLogger();
						String msg = new StringBuilder("onRecvCodecObj async error:\r\n").append(recObj.toString()).toString();
						AbstractLogger.errorMsg(logger, msg, e);
					}
				}
				else
				{
					sessionEvent.onRecvCodecObj(recObj, ClientCodecChannel.this);
				}
			}
		}
	}
	
	@Override
	protected void closeImpl(String cause)
	{
		// Completing the wait first releases a thread blocked on connecting before the close
		// callback runs. Clearing the field afterwards means a second close does not complete the
		// wait again.
		if(waitConn != null)
		{
			if(!waitConn.isDone())
			{
				waitConn.done(null, cause);
			}
		}
		waitConn = null;
		try
		{
			if(sessionEvent!=null)
			{
				try
				{
					// Exceptions from the callback are logged, when a logger exists, and are not
					// rethrown.
					sessionEvent.onClosed(getRemoteSocketAddress(), this);
				}
				catch (Exception e)
				{
					AbstractLogger logger = server.getLogger();
					if(logger!=null)
					{
						logger.error(new StringBuilder("ClientSessionEvent.onClose[").append(getSocketString()).append("] error:").toString(), e);
					}
				}
			}
		}
		finally
		{
			// Runs in finally, so the underlying close still happens even if the close callback
			// path throws.
			super.closeImpl(cause);
		}
	}

	@Override
	protected int getClientSocketTimeout()
	{
		// Falls back to 0 when no session event is set; otherwise it uses the event's timeout,
		// which defaults to 10*60*1000.
		return sessionEvent!=null ? sessionEvent.getTimeout() : 0;
	}

	public ClientCodecSessionEvent getSessionEvent()
	{
		return sessionEvent;
	}

	public void setSessionEvent(ClientCodecSessionEvent sessionEvent)
	{
		this.sessionEvent = sessionEvent;
	}

	public WaitConnResult getWaitConn()
	{
		return waitConn;
	}

	public void setWaitConn(WaitConnResult waitConn)
	{
		this.waitConn = waitConn;
	}
	
}
