/*
 * Runs a non-blocking HTTP server over a ServerSocketChannel, spread across selectorCnt
 * NIOSelectorMgr instances. Each doIt call creates the managers on first use, runs one select pass
 * on manager 0 and returns true to be called again. Once stop is set or the thread is interrupted,
 * it stops the other managers, closes manager 0's selector and the server channel, and returns
 * false. start schedules a background task that every ten seconds queues each manager's
 * idle-channel work and wakes its selector. stop wakes manager 0, waits for its thread to end and
 * unschedules that task.
 */
package com.syvalor.http.service;

import com.syvalor.task.AbstractTask;
import com.syvalor.task.BackgroundTaskMgr;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.log.ConsoleOrFileLogger;
import com.syvalor.util.obj.ObjUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.Calendar;
import java.util.Iterator;

public class NIOHttpServer extends AbstractHttpServer {

	protected NIOSelectorMgr[] selectorMgrArr;
	protected int clientSeq = 0;
	protected int selectorCnt = 2;
	protected ServerSocketChannel serverSocketChannel;
	protected NIOBufferCache bufferCache;

	/**
	 * Milliseconds a response writer blocks waiting for the selector to send a chunk before it
	 * reports a timeout.
	 */
	protected int syncIoWaitTimeout = 30000;
	protected int socketTimeout = 30000;
	/**
	 * Zero or less keeps start from scheduling the idle-channel check.
	 */
	protected int keepAliveTimeout = 30000;

	public NIOHttpServer() {
		super();
		bufferCache = new NIOBufferCache(this);
	}

	public NIOHttpServer(AbstractLogger logger) {
		super(logger);
		bufferCache = new NIOBufferCache(this);
	}

	protected ServerSocket newServerSocket() {
		try {
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			return serverSocketChannel.socket();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected NIOSelectorMgr newNIOSelectorMgr(int selectIndex) throws IOException {
		return new NIOSelectorMgr(this, selectIndex);
	}

	protected AbstractHttpRequest newHttpRequest(NIOEndPoint endPoint) {
		return new NIOHttpRequest(endPoint);
	}

	protected AbstractHttpResponse newHttpResponse(NIOEndPoint endPoint) {
		return new NIOHttpResponse(endPoint);
	}

	@Override
	public boolean doIt() {
		// Shutdown sets the array back to null, so a later run creates the managers again.
		if (selectorMgrArr == null) {
			try {
				selectorMgrArr = new NIOSelectorMgr[selectorCnt];
				for (int i = 0; i < selectorCnt; i++) {
					selectorMgrArr[i] = newNIOSelectorMgr(i);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// Thread.interrupted clears the interrupt flag as it reads it.
		if (!stop && !Thread.interrupted()) {
			try {
				// Errors from a select pass are logged and the loop goes on, so one failure does
				// not end the server.
				selectorMgrArr[0].doSelect();
			} catch (Throwable e) {
				if (logger != null) {
					logger.error("doSelect error,it may be a bug?", e);
				}
			}
			return true;
		} else {
			if (logger != null)
				logger.warn(serverName + " is shutdowning......");
			// 关闭其它Selector
			for (int i = 1; i < selectorCnt; i++) {
				selectorMgrArr[i].stop();
			}
			// 关闭主Selector
			selectorMgrArr[0].closeSelector();
			selectorMgrArr = null;
			try {
				if (serverSocketChannel != null) {
					serverSocketChannel.close();
					serverSocketChannel = null;
				}
			} catch (IOException e) {
				if (logger != null)
					logger.error("when stop,close serverSocketChannel&selector error", e);
			}
			return false;
		}
	}

	public synchronized void start() {
		if (stop) {
			super.start();
			// The idle check is only scheduled when keep-alive connections can expire, and not
			// when the start failed.
			if (keepAliveTimeout > 0 && !stop) {
				BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
				taskMgr.scheduleTask(this.new CheckChannelIdelTask());
				if (taskMgr.isStop())
					taskMgr.start();
			}
		}
	}

	/**
	 * 周期性地检查Channel是否空闲，将空闲通道超过KeepAliveTimeout设置时间的关闭。
	 */
	private class CheckChannelIdelTask extends AbstractTask {
		CheckChannelIdelTask() {
			stateful = true;
		}

		@Override
		public String getTaskName() {
			// The server's hash code in the name lets stop unschedule exactly this server's task.
			return "CheckChannelIdelTask" + NIOHttpServer.this.hashCode();
		}

		@Override
		public String doIt() throws Exception {
			// Read once into a local because shutdown can set selectorMgrArr to null meanwhile.
			NIOSelectorMgr[] selArr = selectorMgrArr;
			if (selArr != null) {
				for (int i = 0; i < selArr.length && !NIOHttpServer.this.stop; i++) {
					if (selArr[i] != null) {
						// The work is queued and the selector woken, so the check runs on the
						// manager's own thread, not this task's.
						selArr[i].addWork(selArr[i].chkChnlIdelWork);
						selArr[i].selector.wakeup();
					}
				}
			}
			return null;
		}

		@Override
		protected Calendar calcNextFireTime() {
			Calendar cal = Calendar.getInstance();
			// The next run is ten seconds after the current time.
			cal.add(Calendar.SECOND, 10);
			return cal;
		}

		@Override
		public int getThreadPriority() {
			return Thread.NORM_PRIORITY - 2;
		}

	}

	public synchronized void stop() {
		if (!stop) {
			super.stop();
			NIOSelectorMgr[] selArr = selectorMgrArr;
			if (selArr != null) {
				// Waking manager 0 lets its select return so doIt sees stop and runs the shutdown
				// branch; the join waits for that thread to end.
				Thread thread = selArr[0].getThread();
				try {
					selArr[0].selector.wakeup();
				} catch (Exception e) {
				}
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			}
			BackgroundTaskMgr taskMgr = BackgroundTaskMgr.getDefaultInstance();
			// Matches the name built by getTaskName.
			taskMgr.unscheduleTask("CheckChannelIdelTask" + hashCode());
		}
	}

	/**
	 * Appends the client counter, the buffer cache state and, for each selector, every registered
	 * channel.
	 */
	public void toString(StringBuffer sbf) {
		super.toString(sbf);
		sbf.append("\r\nClientSeq:").append(clientSeq);
		sbf.append("\r\nNIOBufferCache:");
		this.bufferCache.toString(sbf);
		NIOSelectorMgr[] selArr = selectorMgrArr;
		for (int i = 0; selArr != null && i < selArr.length; i++) {
			Iterator<SelectionKey> itr = selArr[i].selector.keys().iterator();
			sbf.append("\r\n").append(i).append(":").append("Selector.Keys:");
			int index = 0;
			while (itr.hasNext()) {
				SelectionKey selKey = itr.next();
				sbf.append("\r\n").append(index++).append(":").append(selKey.channel());
			}

		}
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public int getSelectorCnt() {
		return selectorCnt;
	}

	public void setSelectorCnt(int selectorCnt) {
		// At least one is required because index 0 is the main selector.
		if (selectorCnt >= 1)
			this.selectorCnt = selectorCnt;
		else
			throw new IllegalArgumentException("selectorCnt >= 1");
	}

	protected String getSupportedProps() {
		String msg = super.getSupportedProps();
		return msg += "\r\nkeepAliveTimeout(ms),selectorCnt,socketTimeout,syncIoWaitTimeout";
	}

	/**
	 * Builds a server that logs to file only, applies the command-line arguments as properties,
	 * and starts the server only if applying them returns true.
	 */
	public static void main(String[] args) {
		ConsoleOrFileLogger logger = new ConsoleOrFileLogger();
		logger.setLogToFile(true);
		logger.setLogToConsole(false);
		NIOHttpServer server = new NIOHttpServer(logger);
		server.outputCmdArgs(logger.getOut());
		server.setDaemon(false);
		boolean bArgs = ObjUtil.setObjPropByStringArr(server, args, null, false, logger.getOut());
		if (bArgs)
			server.start();
	}

	/**
	 * Calls the static main, which builds and starts a separate server rather than configuring
	 * this instance, then returns DOCMD_ASYNC_GOON.
	 */
	public int newInstanceRun(String[] args) {
		this.main(args);
		return DOCMD_ASYNC_GOON;
	}

}
