/*
 * Base class for a selectable channel tied to one NIOSelectorMgr, whose thread performs
 * registration, interest-op changes and closing. When one of these is requested from another
 * thread, the work is wrapped in a Runnable, passed to selMgr.addWork and followed by wakeup, so
 * the selector thread carries it out. Subclasses supply reading, writing, interest selection and
 * the socket text, and may use afterConstruction before registration begins. An AtomicBoolean lets
 * closeImpl run at most once, lastUsed together with the server's socketTimeout drives idle
 * timeouts, and an optional per-channel data object can be created lazily.
 */
package com.syvalor.nio;

import com.syvalor.nio.ssl.AdaptableChannel;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.obj.ObjectInstance;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NIOChannel implements Runnable {
	protected SelectionKey selKey;
	protected SelectableChannel selectableChnl; //NIO通道抽象类
	protected final NIOSelectorsServer server;
	protected final NIOSelectorMgr selMgr;

	/**
	 * Flips from false to true only inside close on the selector thread, which makes a repeated
	 * close a logged no-op.
	 */
	private final AtomicBoolean closed;

	// 注册事件
	private class SelKeyOpsSet implements Runnable {
		private int ops;

		private SelKeyOpsSet(int ops) {
			this.ops = ops;
		}

		/**
		 * Runs as queued work; a null key means registration has not happened yet or the channel
		 * was closed, so the ops are only logged as lost.
		 */
		public void run() {
			SelectionKey selKey = getSelKey(); // 获得关联的SelectionKey
			if (selKey == null) { // 判断是否为null
				AbstractLogger logger = getServer().getLogger();
				if (logger != null)
					logger.error(new StringBuilder("when NIOSelKeyOpsSet.run selKey[").append(getSocketString())
							.append("] is null,may be closed!").toString());
				return;
			}

			// The key can be cancelled between isValid and interestOps, and that
			// CancelledKeyException goes to NIOServerHandler.handleDoSelKeyError.
			if (selKey.isValid()) {
				try {
					selKey.interestOps(ops); // 注册通道事件
				} catch (CancelledKeyException cke) { // 取消事件
					NIOServerHandler.handleDoSelKeyError(selKey, cke);
				}
			} else {
				// An invalid key must still carry a NIOChannel attachment, as registration
				// attaches one; anything else is a RuntimeException, otherwise only a warning is
				// logged and the ops are not applied.
				Object att = selKey.attachment();
				if (!(att instanceof NIOChannel))
					throw new RuntimeException(
							"when NIOSelKeyOpsSet.run,selKey is invalid! selKey.attachment() must return NIOChannel!but it's "
									+ (att != null ? att.getClass() : null));
				NIOChannel chnl = (NIOChannel) att;
				AbstractLogger logger = chnl.getServer().getLogger();
				if (logger != null)
					logger.warn(new StringBuilder("when NIOSelKeyOpsSet.run selKey[").append(chnl.getSocketString())
							.append("] is invalid,may be closed!").toString());
			}
		}
	}

	/**
	 * Starts at construction time, so the idle timeout counts from creation until setLastUsed is
	 * called.
	 */
	protected long lastUsed = System.currentTimeMillis(); // 最后使用时间
	/**
	 * Volatile so a value set by one thread is seen by others, which the unlocked first check in
	 * getDataAndSetWhenNull relies on.
	 */
	private volatile Object data; // 数据缓存

	/**
	 * Takes a key that is already registered, so no registration is done here and the channel
	 * comes from the key.
	 */
	public NIOChannel(final SelectionKey selKey, final NIOSelectorsServer server, final NIOSelectorMgr selMgr,Object custArg) {
		super();
		this.selKey = selKey;
		if (this.selKey != null)
			selectableChnl = selKey.channel();
		this.server = server;
		this.selMgr = selMgr;
		closed = new AtomicBoolean(false);
		afterConstruction(custArg);
	}

	//构造方法
	public NIOChannel(final SelectableChannel selectableChnl, final NIOSelectorsServer server, final NIOSelectorMgr selMgr, final int ops,Object custArg) {
		super();
		this.selectableChnl = selectableChnl;
		this.server = server;										//NIOSelectorServer
		this.selMgr = selMgr;										//NIOSelectorMgr
		closed = new AtomicBoolean(false);							//初始状态为未关闭
		// Runs after server and selMgr are set but before registration, so the hook sees a null
		// selKey.
		afterConstruction(custArg);									//构造后调用方法
		Thread selThread = selMgr.getThread();
		if (this.selectableChnl != null) {
			try {
				// Registration is queued when a selector thread exists and is not the caller;
				// selKey stays null until that thread runs the work, and a failure there reaches
				// onAsyncCreateFailed rather than the caller.
				if (selThread != null && selThread != Thread.currentThread()) {
					//交给选择器线程注册
					selMgr.addWork(new Runnable() {
						public void run() {
							try {							
								// For SSL channels the underlying channel is registered, with this
								// wrapper as the attachment (the JDK selector takes only its own channels).
								if (!(selectableChnl instanceof AdaptableChannel)) {
									selKey = selectableChnl.register(selMgr.getSelector(), ops, NIOChannel.this);
								} else {
									SelectableChannel actChnl = (SelectableChannel) ((AdaptableChannel) selectableChnl)
											.getAdapteeChannel();
									selKey = actChnl.register(selMgr.getSelector(), ops, NIOChannel.this);
								}
							} catch (Exception e) {
								onAsyncCreateFailed(e);
							}
						}
					});
					// Wakes a blocked select so the queued registration runs without waiting for
					// the next event.
					selMgr.wakeup();
				} else if (selectableChnl instanceof AdaptableChannel)
					selKey = ((SelectableChannel) ((AdaptableChannel) selectableChnl).getAdapteeChannel())
							.register(selMgr.getSelector(), ops, this);
				else
					selKey = selectableChnl.register(selMgr.getSelector(), ops, this); //注册selKey到selMgr.selector
					
			} catch (Exception e) {
				// A synchronous registration failure closes the channel and rethrows the error
				// wrapped in a RuntimeException, so the constructor fails.
				try {				
					this.selectableChnl.close();
				} catch (Exception e1) {
					AbstractLogger logger = getServer().getLogger();
					if (logger != null)
						logger.error("selectableChnl close error:", e1);
				}
				throw new RuntimeException(e);
			}
		}
	}

	protected void onAsyncCreateFailed(Exception e) {
		// Called on the selector thread, so close marks the channel closed and runs closeImpl at
		// once.
		close(e.toString());
		AbstractLogger logger = getServer().getLogger();
		if (logger != null)
			logger.error(new StringBuilder("registerChannel[").append(this).append("] error:").toString(), e);
	}

	protected void afterConstruction(Object custArg){}	//钩子方法
	
	//返回数据
	public Object getData() {
		return data;
	}

	/**
	 * Double-checked on this object's monitor, so concurrent callers share one instance; if
	 * instance() returns null, a later call tries again, and a null objInst with no data yields
	 * null.
	 */
	public Object getDataAndSetWhenNull(ObjectInstance objInst) {
		if (data != null)
			return data;
		if (objInst != null) {
			synchronized (this) {
				if (data != null)
					return data;
				data = objInst.instance();
				return data;
			}
		}
		return null;
	}

	public void setLastUsed(long lastUsedTime) {
		this.lastUsed = lastUsedTime;
	}

	public long getLastUsed() {
		return this.lastUsed;
	}

	public SelectionKey getSelKey() {
		return this.selKey;
	}

	public void setSelKey(SelectionKey selKey) {
		this.selKey = selKey;
		// The channel is taken from the key only when none is set, which keeps an SSL wrapper
		// passed to the constructor.
		if (this.selKey != null && this.selectableChnl == null)
			this.selectableChnl = this.selKey.channel();
	}

	// 设置数据
	public void setData(Object data) {
		this.data = data;
	}

	public void run() {
	}

	/**
	 * Returns the milliseconds left before the idle timeout, for example 18000 with a 30000
	 * timeout and 12000 idle; at 30000 idle it closes the channel and returns 0, and it also
	 * returns 0 when socketTimeout is not positive.
	 */
	public int getSelectTimeout(long now, NIOSelectorMgr selMgr) {
		long idelTime = now - lastUsed;
		if (server.socketTimeout > 0) { // 超时
			if (idelTime >= server.socketTimeout)
			{
				this.close("socket timeout");

				return 0;
			}
			return (int) (server.socketTimeout - idelTime);//剩余时间
		} else
			return 0;
	}

	public abstract boolean isTcpMode(); // TCP协议

	public abstract String getSocketString(); // 获取Socket字符串

	public void toString(StringBuffer sbf) {
		String name = this.getClass().getSimpleName();
		// The hash code separates channels with the same socket text in logs.
		sbf.append(name).append("[").append(hashCode()).append("]:").append(getSocketString());
		sbf.append(";interestOps:");
		if (selKey != null) {
			if (selKey.isValid()) {
				// Prints the raw number and then the flags, so 5 (OP_READ 1 plus OP_WRITE 4)
				// appears as "5|read|write".
				int intOps = selKey.interestOps(); // 获取已登记标记//读，写
				sbf.append(intOps);
				if ((intOps & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) // 已启用
																					// accept
					sbf.append("|accept");
				if ((intOps & SelectionKey.OP_READ) == SelectionKey.OP_READ) // 已启用
																				// read
					sbf.append("|read");
				if ((intOps & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE)
					sbf.append("|write");
				if ((intOps & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT)
					sbf.append("|connect");
			} else
				sbf.append("selKey is invalid");
		} else
			sbf.append("selKey is null");

		sbf.append(";lastUsed:").append(lastUsed > 0 ? CommonUtil.getDateTimeString(this.lastUsed, true) : "0")
				.append(";isClosed:").append(this.isClosed());
	}

	/**
	 * On the selector thread the compare-and-set lets only the first caller reach closeImpl; from
	 * any other thread the call returns at once and the close runs later as queued work.
	 */
	public final void close(final String cause) {
		if (Thread.currentThread() == selMgr.getThread()) {
			if (closed.compareAndSet(false, true)) { // 使用原子操作(Atomic)
				closeImpl(cause);
			} else {
				AbstractLogger logger = server.getLogger();
				if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN))
					logger.warn(new StringBuilder(this.getClass().getSimpleName()).append(" is closed,but close again [")
							.append(cause).append("];hashCode:[").append(hashCode()).append("];skip it!").toString());
			}

		} else {// 异步
			selMgr.addWork(new Runnable() {
				public void run() {
					NIOChannel.this.close(cause);
				}
			});
			selMgr.wakeup();
		}
	}

	public abstract void readData() throws IOException;

	public abstract void writeData() throws IOException;

	public abstract void selKeyInterestOps();

	/**
	 * Cancels the key before closing the channel, and close errors are only logged, so a subclass
	 * overriding this still sees no exception from here.
	 */
	protected void closeImpl(String cause) {
		AbstractLogger logger = server.getLogger();
		if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
			logger.info(new StringBuilder(this.getClass().getSimpleName()).append(" is closing...[").append(cause)
					.append("];hashCode:[").append(hashCode()).append("];").append(getSocketString()).toString());
		if (selKey != null)
			selKey.cancel();
		try {
			if (selectableChnl != null)
				selectableChnl.close();
		} catch (Throwable e) {
			if (logger != null)
				logger.error("selectableChnl close error:", e);
		}
	}

	/**
	 * On the selector thread the ops are set at once, which needs selKey to be registered;
	 * elsewhere they are queued, and with wakeup false they wait until the selector wakes for
	 * another reason.
	 */
	public void interestOps(int ops, boolean wakeup) {
		if (Thread.currentThread() == selMgr.getThread())
			this.selKey.interestOps(ops);
		else {
			selMgr.addWork(new SelKeyOpsSet(ops));
			if (wakeup) {
				selMgr.wakeup();
			}
		}
	}

	public com.syvalor.nio.NIOSelectorsServer getServer() {
		return server;
	}

	public NIOSelectorMgr getSelMgr() {
		return selMgr;
	}

	public boolean isClosed() {
		return closed.get();
	}

	public SelectableChannel getSelectableChnl() {
		return selectableChnl;
	}
}
