/*
 * Runs one NIO selector loop that accepts HTTP clients, spreads them over several selector
 * managers and drives their non-blocking reads and writes. The manager with index 0 takes the
 * constructing thread as its own and registers the server socket for accept, while every other
 * index starts a daemon thread that runs run() at once. Accepted clients go round robin by
 * server.clientSeq modulo server.selectorCnt, and a client meant for another manager is queued on
 * it with addWork and its selector is woken. Each doSelect round first drains the work queue (new
 * channels, interest-op switches, Runnables), then blocks in select and hands each ready key to
 * the accept, read or write handler. Read and write work goes to the HttpWorkContext attached to
 * the key, and checkChannelIdel closes channels whose lastIoTime is older than the keep-alive or
 * socket timeout.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * nio selector manager
 */
public class NIOSelectorMgr implements Runnable
{

	/**
	 * Shared server state: it supplies the logger, the server socket channel, clientSeq,
	 * selectorCnt, selectorMgrArr, the stop flag and both timeouts.
	 */
	protected NIOHttpServer server;

	protected AbstractLogger logger;

	/**
	 * java selector
	 */
	protected Selector selector;

	/**
	 * index
	 */
	protected int index;

	/**
	 * Set to the current time right before each blocking select call.
	 */
	protected long preSelectTime = 0;

	/**
	 * work thread
	 */
	private Thread thread;

	/**
	 * work list
	 */
	protected List<Object> workList;

	protected LinkedList<Object> httpWorgCntxList;

	/**
	 * Passing this instance to addWork makes checkChannelIdel run on this manager's selector
	 * thread during the next doWorkInQueue.
	 */
	ChkChnlIdelWork chkChnlIdelWork = new ChkChnlIdelWork();

	public class ChkChnlIdelWork implements Runnable
	{

		/**
		 * Private, so only the enclosing manager creates it, through the field above.
		 */
		private ChkChnlIdelWork()
		{}

		public void run()
		{
			checkChannelIdel();
		}
	}

	/**
	 * constructor
	 * 
	 * @param server
	 * @param index selector index
	 */
	public NIOSelectorMgr(NIOHttpServer server, int index) throws IOException
	{
		super();

		this.server = server;
		this.index = index;
		logger = server.logger;

		// workList is guarded by its own monitor because addWork is called from other threads
		// while doWorkInQueue drains it on the selector thread.
		workList = new ArrayList<Object>();
		httpWorgCntxList = new LinkedList<Object>();

		// new selector
		selector = Selector.open();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
		{
			logger.debug("new Selector_" + index + " ok!");
		}

		if (index == 0)
		{
			// selector 0 runs on the calling thread and also accepts clients
			thread = Thread.currentThread();

			// Only selector 0 gets OP_ACCEPT, so accept readiness and the clientSeq increment
			// happen only on this manager.
			server.serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
			{
				logger.debug("ServerSocketChannel is accepting......");
			}
		}
		else
		{
			// The selector and both lists are assigned before start, so run() sees them; as a
			// daemon the thread does not keep the JVM alive on its own.
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.setName("NIOSelector_" + index);
			thread.start();
		}

	}

	/**
	 * add work
	 * 
	 * @param work
	 */
	public void addWork(Object work)
	{

		// A null work is dropped with an error log. Adding does not wake the selector, so a caller
		// that needs prompt handling must also call selector.wakeup(), as doAccept does.
		if (work != null)
		{
			synchronized (workList)
			{
				workList.add(work);
			}
		}
		else
		{
			if (logger != null)
			{
				logger.error("work is null when addWork");
			}
		}

	}

	private void addHttpWorkCntx(HttpWorkContext workCntx)
	{
	}

	/**
	 * do accept client request
	 */
	private void doAccept(SelectionKey selKey)
	{
		// Only the server socket channel is registered for accept, so this cast holds for every
		// key routed here.
		ServerSocketChannel sscTmp = (ServerSocketChannel) selKey.channel();
		SocketChannel client = null;
		try
		{
			client = sscTmp.accept();
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
			{
				logger.info("accept a client:" + client);
			}

			// set client
			client.socket().setTcpNoDelay(true);
			// The channel must be non-blocking before it is registered with a selector, or
			// register throws.
			client.configureBlocking(false);

			// register to selector
			int selectorIndex = (server.clientSeq++) % server.selectorCnt;
			SelectionKey clientKey = null;
			// The target is this manager, so it registers directly, since this code already runs
			// on its selector thread.
			if (selectorIndex == index)
			{
				try
				{
					clientKey = client.register(selector, SelectionKey.OP_READ);
				}
				catch (ClosedChannelException e)
				{
					if (logger != null)
					{
						logger.error("register a client error&close client", e);
					}
					try
					{
						client.close();
					}
					catch (IOException e1)
					{
						if (logger != null)
						{
							logger.error("close client error", e1);
						}
					}
				}

				// clientKey stays null when registration failed and the client was closed above.
				if (clientKey != null)
				{
					// create NIOEndPoint
					NIOEndPoint endPoint = new NIOEndPoint(clientKey, this);
					// create HttpWorkContext
					HttpWorkContext workContext = new HttpWorkContext(server, server.newHttpRequest(endPoint), null);
					addHttpWorkCntx(workContext);
					clientKey.attach(workContext);
				}
			}
			else
			{
				// Another manager registers the channel on its own thread in doWorkInQueue; the
				// wakeup breaks its blocking select so the queued client is seen without waiting
				// for other traffic.
				NIOSelectorMgr selMgr = server.selectorMgrArr[selectorIndex];
				selMgr.addWork(client);
				selMgr.selector.wakeup();
			}

		}
		catch (Exception e)
		{
			if (logger != null)
			{
				logger.error("do accept client error", e);
			}
			// Any failure after accept closes the half-set-up client so the socket is not left
			// open.
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (IOException e1)
				{
					if (logger != null)
					{
						logger.error("close client error", e1);
					}
				}
			}
		}

	}

	/**
	 * do read client data
	 */
	private void doRead(SelectionKey selKey)
	{

		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
		{
			logger.debug("find to can read from client:" + selKey.channel());
		}

		// get HttpWorkContext
		Object attObj = selKey.attachment();
		// Only keys carrying an HttpWorkContext are served; any other attachment gets its key
		// cancelled.
		if (attObj instanceof HttpWorkContext)
		{
			HttpWorkContext workContext = (HttpWorkContext) attObj;

			// set last invoke socket io time
			workContext.lastIoTime = System.currentTimeMillis();

			// IOSTATE_READ continues reading the request head, IOSTATE_KEEPALIVE_READ starts a new
			// request on a kept connection, and IOSTATE_DOREQ_READ feeds the request body stream.
			int state = workContext.getState();
			try
			{
				// switch by state
				if (state == HttpWorkContext.IOSTATE_READ)
				{
					// read http head element
					((NIOHttpRequest) workContext.request).readDataFromNIO(false);
				}
				else if (state == HttpWorkContext.IOSTATE_KEEPALIVE_READ)
				{
					if (selKey.isValid() && selKey.channel().isOpen())
					{
						// The state is switched to IOSTATE_READ before reading, so the idle check
						// stops treating the connection as keep-alive once data arrives.
						workContext.setState(HttpWorkContext.IOSTATE_READ);
						// read http head element
						if (!((NIOHttpRequest) workContext.request).readDataFromNIO(true))
						{
							workContext.close();
						}
					}
					else
					{
						if (logger != null)
						{
							logger.warn("selKey is invalid or channel is closed!");
						}
					}
				}
				else if (state == HttpWorkContext.IOSTATE_DOREQ_READ)
				{
					((NIOHttpRequest.NIOInputStream) workContext.request.bodyInputStream).readDataFromNIO();
				}
				else
				{
					if (logger != null)
					{
						logger.error("unsupported HttpWorkContext state:" + state);
					}
					if (workContext.request.bodyInputStream != null)
					{
						// waitState is set to 2 and notify is sent under the stream's monitor, so
						// a thread waiting on the body stream wakes and sees the new state before
						// the context is closed.
						synchronized (workContext.request.bodyInputStream)
						{
							// close input stream
							((NIOHttpRequest) workContext.request).waitState = 2;
							workContext.request.bodyInputStream.notify();
						}
					}
					// close client socketChannel
					workContext.close();
				}
			}
			catch (Exception e)
			{
				if (logger != null)
				{
					// If building the channel text fails, a message without the channel is logged
					// instead.
					String msg = "";
					try
					{
						msg = "read from client:" + selKey.channel() + " error;close HttpWorkContext";
					}
					catch (Exception ex)
					{
						if (logger != null)
						{
							logger.error("invoke selKey.channel() error,ignore it!", ex);
						}
						msg = "read from client[unknown channel] error;close HttpWorkContext";
					}
					logger.error(msg, e);
				}
				// Same wake-up-then-close sequence as for an unknown state, so a reader blocked on
				// the body is never left waiting on a dead connection.
				if (workContext.request.bodyInputStream != null)
				{
					synchronized (workContext.request.bodyInputStream)
					{
						// close input stream
						((NIOHttpRequest) workContext.request).waitState = 2;
						workContext.request.bodyInputStream.notify();
					}
				}
				// close client socketChannel
				workContext.close();
			}

		}
		else
		{

			// can't find HttpWorkContext invoke of SelectionKey

			// unsupported class
			if (logger != null)
			{
				logger.error("doRead,unsupported class:" + attObj.getClass().getName() + ";cancel SelectionKey!");
			}

			// remove SelectionKey
			selKey.cancel();
		}
	}

	/**
	 * do write client data
	 */
	private void doWrite(SelectionKey selKey)
	{

		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
		{
			logger.debug("find to can write to client:" + selKey.channel());
		}

		// get HttpWorkContext
		Object attObj = selKey.attachment();
		if (attObj instanceof HttpWorkContext)
		{
			HttpWorkContext workContext = (HttpWorkContext) attObj;

			// set last invoke socket io time
			workContext.lastIoTime = System.currentTimeMillis();

			int state = workContext.getState();
			try
			{
				// Writing is only valid in IOSTATE_WRITE; the response output stream pushes its
				// pending data to the channel.
				if (state == HttpWorkContext.IOSTATE_WRITE)
				{
					NIOHttpResponse.NIOOutputStream nioOutput = (NIOHttpResponse.NIOOutputStream) workContext.response.bodyStream;
					nioOutput.writeDataToNIO();
				}
				else
				{
					if (logger != null)
					{
						logger.error("unsupported HttpWorkContext state:" + state + ";close HttpWorkContext");
					}
					if (workContext.response.bodyStream != null)
					{
						// asynchronizedWriteError and waitState are set under the stream's monitor
						// before notify, so the thread waiting to write wakes, sees the failure,
						// and the context is closed while the lock is still held.
						synchronized (workContext.response.bodyStream)
						{
							// close output stream
							((NIOHttpResponse) workContext.response).asynchronizedWriteError = true;
							((NIOHttpResponse) workContext.response).waitState = NIOHttpResponse.WAIT_NOTIFY;
							workContext.response.bodyStream.notify();

							// close client socketChannel
							workContext.close();
						}
					}
					else
					{
						// close client socketChannel
						workContext.close();
					}
				}
			}
			catch (Exception e)
			{
				if (logger != null)
				{
					String msg = "";
					try
					{
						msg = "write to client:" + selKey.channel() + " error;close HttpWorkContext";
					}
					catch (Exception ex)
					{
						if (logger != null)
						{
							logger.error("invoke selKey.channel() error,ignore it!", ex);
						}
						msg = "write to client[unknown channel] error;close HttpWorkContext";
					}
					logger.error(msg, e);
				}
				// Mirrors the unknown-state path: a write failure flags the waiting writer, wakes
				// it and closes the context.
				if (workContext.response.bodyStream != null)
				{
					synchronized (workContext.response.bodyStream)
					{
						// close output stream
						((NIOHttpResponse) workContext.response).asynchronizedWriteError = true;
						((NIOHttpResponse) workContext.response).waitState = NIOHttpResponse.WAIT_NOTIFY;
						workContext.response.bodyStream.notify();

						// close client socketChannel
						workContext.close();
					}
				}
				else
				{
					// close client socketChannel
					workContext.close();
				}
			}

		}
		else
		{

			// can't find HttpWorkContext invoke of SelectionKey

			// unsupported class
			if (logger != null)
			{
				logger.error("doWrite,unsupported class:" + attObj.getClass().getName() + ";cancel SelectionKey!");
			}

			// remove SelectionKey
			selKey.cancel();
		}

	}

	/**
	 * do work in queue
	 */
	private void doWorkInQueue()
	{

		List<Object> todoWorkList = null;

		// The queue is copied and cleared under the lock and processed outside it, so addWork
		// callers are not blocked while works run; works added meanwhile wait for the next round.
		synchronized (workList)
		{
			if (workList.size() > 0)
			{
				todoWorkList = new ArrayList<Object>(workList);
				workList.clear();
			}
		}

		if (todoWorkList != null)
		{
			for (int i = 0; i < todoWorkList.size(); i++)
			{
				Object obj = todoWorkList.get(i);
				// SocketChannel works come from selector 0's doAccept and are registered for
				// reading on this selector.
				if (obj instanceof SocketChannel)
				{
					SocketChannel client = (SocketChannel) obj;

					// register to selector
					SelectionKey clientKey = null;
					try
					{
						clientKey = client.register(selector, SelectionKey.OP_READ);
					}
					catch (ClosedChannelException e)
					{
						if (logger != null)
						{
							logger.error("register a client error&close client", e);
						}
						try
						{
							client.close();
						}
						catch (IOException e1)
						{
							if (logger != null)
							{
								logger.error("close client error", e1);
							}
						}
					}

					if (clientKey != null)
					{
						// create NIOEndPoint
						NIOEndPoint endPoint = new NIOEndPoint(clientKey, this);
						// create HttpWorkContext
						HttpWorkContext workContext = new HttpWorkContext(server, server.newHttpRequest(endPoint), null);
						addHttpWorkCntx(workContext);
						clientKey.attach(workContext);
					}
				}
				else if (obj instanceof NIOEndPoint)
				{
					// Interest ops are changed here, on the selector thread, which owns the key.
					NIOEndPoint endPoint = (NIOEndPoint) obj;
					// check SelectionKey
					if (endPoint.key.isValid())
					{
						// 2: switch to write, 1: switch to read
						if (endPoint.nioWork == NIOEndPoint.NIOWORK_WRITE)
						{
							endPoint.key.interestOps(SelectionKey.OP_WRITE);
						}
						else if (endPoint.nioWork == NIOEndPoint.NIOWORK_READ)
						{
							endPoint.key.interestOps(SelectionKey.OP_READ);
						}
						else if (endPoint.nioWork != NIOEndPoint.NIOWORK_NONE)
						{
							// unsupported work type
						}
						// nioWork is reset after use, so a duplicate queue entry for the same
						// endpoint has no further effect.
						endPoint.nioWork = NIOEndPoint.NIOWORK_NONE;
					}
					else
					{
						if (logger != null)
						{
							logger.error("endPoint.key is invalid:" + endPoint.key);
						}
						// A key that is no longer valid is cancelled rather than switched.
						endPoint.key.cancel();
					}
				}
				else if (obj instanceof Runnable)
				{
					// A failing Runnable is logged and the remaining works still run.
					try
					{
						((Runnable) obj).run();
					}
					catch (Exception e1)
					{
						if (logger != null)
						{
							logger.error("(Runnable)obj).run() error", e1);
						}
					}
				}
				else
				{
					// unsupported class of work object
					if (logger != null)
					{
						logger.error("unsupported work class:" + obj.getClass());
					}
				}
			}
		}

	}

	/**
	 * selector selector client socket from selector return at once when has
	 * client channel[SelectionKey] can do io operate select
	 */
	public void doSelect()
	{

		// do work in queue
		doWorkInQueue();

		int keyCnt = 0;
		try
		{
			preSelectTime = System.currentTimeMillis();
			// select blocks until a key is ready or wakeup is called; a wakeup alone returns 0.
			keyCnt = selector.select();
			if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
			{
				logger.debug("select return:" + keyCnt);
			}

		}
		catch (IOException e)
		{
			if (logger != null)
			{
				logger.error("do with select error", e);
			}
		}

		// keyCnt stays 0 after a select error or a bare wakeup, so such a round only processes the
		// work queue.
		if (keyCnt > 0)
		{
			// get the select keys
			Set<SelectionKey> selKeys = selector.selectedKeys();
			Iterator<SelectionKey> selItr = selKeys.iterator();
			while (selItr.hasNext())
			{
				SelectionKey selKey = selItr.next();

				// remove the key; if not remove it,can't select when other
				// client has data
				selItr.remove();
				if (selKey.isValid())
				{

					// handler selection , maybe it is client coming or data
					// arrived!
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
					{
						logger.debug("do with chanel:" + selKey.channel());
					}

					// At most one operation is handled per key in a round, in the order accept,
					// read, write.
					if (selKey.isAcceptable())
					{
						doAccept(selKey);
					}
					else if (selKey.isReadable())
					{
						doRead(selKey);
					}
					else if (selKey.isWritable())
					{
						doWrite(selKey);
					}
				}
				else
				{
					if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
					{
						logger.info("SelectionKey is invalid when do with chanel:" + selKey.channel());
					}
				}
			}
		}

	}

	/**
	 * close select
	 */
	protected void closeSelector()
	{
		// close all channel
		Set<SelectionKey> keySet = selector.keys();
		Iterator<SelectionKey> itr = keySet.iterator();
		while (itr.hasNext())
		{
			SelectionKey selKey = itr.next();
			try
			{
				selKey.channel().close();
			}
			catch (IOException e)
			{
				if (logger != null)
				{
					logger.error("close socketchannel error", e);
				}
			}
		}
		httpWorgCntxList.clear();
		try
		{
			if (logger != null)
			{
				logger.warn("close selector_" + index);
			}
			selector.close();
		}
		catch (IOException e)
		{
			if (logger != null)
			{
				logger.error("close selector_" + index + " error", e);
			}
		}
	}

	/**
	 * run
	 */
	public void run()
	{
		// The loop ends once server.stop is true or the thread is interrupted; catching Throwable
		// keeps one failed round from ending the loop.
		while (!server.stop && !Thread.interrupted())
		{
			try
			{
				doSelect();
			}
			catch (Throwable e)
			{
				if (logger != null)
				{
					logger.error("doSelect error,it may be a bug?", e);
				}
			}
		}
		// The selector is closed on its own thread after the loop exits.
		closeSelector();
	}

	/**
	 * stop
	 */
	public void stop()
	{
		// wakeup breaks a blocking select so the loop re-checks server.stop; server.stop must
		// already be true, or join keeps waiting.
		selector.wakeup();
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
			if (logger != null)
			{
				logger.error("when stop,thread.join error", e);
			}
		}
	}

	void checkChannelIdel()
	{
		// An empty array lets toArray allocate one of the right size.
		SelectionKey[] keyArr = new SelectionKey[0];
		int tryCnt = 0;
		// The key set is read up to three times; if every try fails, keyArr stays empty and no
		// channel is checked.
		while (tryCnt < 3)
		{
			try
			{
				tryCnt++;
				keyArr = selector.keys().toArray(keyArr);
				break;
			}
			catch (Exception e)
			{
				logger.error("try(" + tryCnt + ") to get selector.keys error:", e);
			}
		}
		long currTime = System.currentTimeMillis();
		for (int i = 0; i < keyArr.length; i++)
		{
			SelectionKey key = keyArr[i];
			if (key.isValid())
			{
				Object obj = key.attachment();
				if (obj != null && obj instanceof HttpWorkContext)
				{
					HttpWorkContext workContext = (HttpWorkContext) obj;
					// state 1: waiting for the next request on a keep-alive connection
					if (workContext.getState() == HttpWorkContext.IOSTATE_KEEPALIVE_READ)
					{
						if (currTime - workContext.lastIoTime >= server.keepAliveTimeout)
						{
							if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
							{
								logger.info("this client is idel for keepalive timeout,close client("
										+ key.channel() + ")");
							}
							try
							{
								// Only the channel is closed here; the context is not, and the key
								// leaves the selector's key set at a later select.
								key.channel().close();
							}
							catch (IOException e)
							{
								if (logger != null)
								{
									logger.error("close client channel error", e);
								}
							}
						}
					}
					else if (!workContext.isDoing())
					{
						if (currTime - workContext.lastIoTime >= server.socketTimeout)
						{
							if (logger != null)
							{
								logger.warn("this client is wait for socket timeout,close client(" + key.channel()
										+ ")");
							}
							try
							{
								key.channel().close();
							}
							catch (IOException e)
							{
								if (logger != null)
								{
									logger.error("close client channel error", e);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For index 0 this is the thread that built the manager, otherwise the daemon selector thread.
	 */
	public Thread getThread()
	{
		return thread;
	}

}
