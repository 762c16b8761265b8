/*
 * Runs one Selector on its own thread. run calls doSelect repeatedly until the thread is
 * interrupted, then closes every key and the selector. Each doSelect first drains workQueue, so
 * Runnables queued by other threads execute on the selector thread. It then picks a timeout from
 * the channels' own timeouts, selects, and passes each ready key to the subclass's doSelectionKey
 * with the handler of that channel's server. Selects that return 0 almost at once are counted, and
 * 100 in a row recreate the selector. start and stop manage the thread, and register accepts calls
 * only from that thread once it has started.
 */
package com.syvalor.nio;

import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * 每个Selector对应一个Thread
 * 
 */
public abstract class NIOSelectorMgr implements Runnable {

	protected Selector selector;

	protected AbstractLogger logger;
	
	protected String selectorName;
	/**
	 * 是否为守护线程
	 */
	protected boolean daemon = true;
	
	/**
	 * 下一次select的超时(ms),使用一次后清零
	 */
	protected int selectTimeout = 0;
	
	/**
	 * A positive value adds one extra select of this many ms at the end of the next doSelect, then
	 * resets to 0.
	 */
	protected int waitTime = 0;
	
	/**
	 * 空select信号数
	 */
	protected int selectZeroCnt = 0;
	
	/**
	 * Set at the start of each recreateSelector; doSelect compares it with the current time to
	 * detect two recreates within 2000 ms.
	 */
	protected long lastReNewSelectorTime;
	
	private Thread thread;
	
	/**
	 * 有需要在selector线程上处理、确保线程安全的操作，都可以向该队列添加Runnable
	 */
	protected ConcurrentLinkedQueue<Runnable> workQueue;
	
	public NIOSelectorMgr(String selectorName,AbstractLogger logger) {
		this.logger = logger;
		this.selectorName = selectorName;
		this.workQueue = new ConcurrentLinkedQueue<Runnable>();
		try {
			this.selector = Selector.open();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
			logger.debug(new StringBuilder("new ").append(selectorName).append(" ok!").toString());
		}		
	}
	
	/**
	 * 如果selector已关闭，不会触发doWork
	 */
	public void addWork(Runnable work){
		// No wakeup is done here, so the work waits until the current select returns, which can
		// take up to its full timeout.
		workQueue.offer(work);
	}
	
	/**
	 * 处理工作队列
	 * 
	 * @return 处理工作数量
	 */
	private int doWorkInQueue(){
		// The loop keeps polling until the queue is empty, so work added by a running item
		// executes in the same pass. An exception is logged and does not stop the drain.
		Runnable work = workQueue.poll();
		int doWorkCnt = 0;
		while(work != null){
			doWorkCnt++;
			try {
				work.run();
			} catch (Exception e) {
				if(logger != null){
					logger.error("doWorkInQueue error(may be a bug!)",e);
				}
			}
			work = workQueue.poll();
		}
		return doWorkCnt;
	}
	
	/**
	 * Starts from 600000 ms, or from a one-shot selectTimeout, and lowers it to the smallest
	 * positive channel timeout, with each channel timeout first raised to at least 500 ms.
	 * Example: default start, channels return 300 and 2000; 300 becomes 500, and 500 < 600000
	 * gives 500; 2000 is not lower and is ignored.
	 */
	private long getNextSelectTimeout() {
		int selTO = 600000;
		if (selectTimeout > 0) {
			selTO = selectTimeout;
			selectTimeout = 0;
		}
		// Read once, and the same time is passed to every channel.
		long now = System.currentTimeMillis();
		Set<SelectionKey> keySet = selector.keys();
		if(keySet != null){
			Iterator<SelectionKey> itr = keySet.iterator();
			while(itr.hasNext()){
				SelectionKey selKey = itr.next();
				Object att = selKey.attachment();
				if( att instanceof NIOChannel){
					NIOChannel chnl = (NIOChannel)att;
					int nextTo = chnl.getSelectTimeout(now,this);
					if(nextTo > 0){
						if(nextTo < 500){
							nextTo = 500;//最小500ms	
						}
						if (nextTo < selTO) {
							selTO = nextTo;
						}else{
							if(selTO == 0){
								selTO = nextTo;
							}
						}							
					}							
				}				
			}
		}
		return selTO;
	}	
	public void doSelect(){
		//处理工作queue中的业务
		if(doWorkInQueue() > 0 ){
			//有工作队列请求，重置空select计数
			selectZeroCnt = 0;
		}
		int keyCnt = 0;
		long selCost = 0l;
		
		try {
			long selTO = getNextSelectTimeout();
			long lStart = System.currentTimeMillis(); 
			if(selTO <= 0 ){
				keyCnt = selector.select();
			}else{
				keyCnt = selector.select(selTO);				
			}
			selCost = System.currentTimeMillis() - lStart;
			if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
				logger.info(new StringBuilder("select return:").append(keyCnt).append(";cost:").append(selCost).toString());
			}
		} catch (IOException e) {
			if(logger != null){
				logger.error("do with select error", e);				
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				// Restores the interrupt flag so run sees it and shuts down on its next check.
				Thread.currentThread().interrupt();
			}
		}
		if(keyCnt > 0){
			selectZeroCnt = 0;
			Set<SelectionKey> selKeys = selector.selectedKeys();
			Iterator<SelectionKey> selItr = selKeys.iterator();
			// One timestamp per batch, used for every key's lastUsed.
			long now = System.currentTimeMillis();
			while (selItr.hasNext()) {//有可能selKeys为empty,返回0
				SelectionKey selKey = selItr.next();
				if (selKey.isValid()) {
					Object att = selKey.attachment();
					if (att instanceof NIOChannel) {
						NIOChannel chnl = (NIOChannel)att;
						chnl.setLastUsed(now);//这里用了不会准确的时间，省了很多System.currentmillis()
										
						// The handler comes from each channel's own server, so a single selector
						// can serve channels of different servers.
						NIOSelectHandler nioHandler = chnl.server.nioHandler;
						try {
							doSelectionKey(selKey,nioHandler);
						} catch (Exception e) {
							if (logger != null) {
								logger.error("nioHandler.doSelectionKey error(need application to handle it)", e);
							}
							// A handler failure closes only this key's channel; the loop goes on
							// to the other selected keys.
							chnl.close(
									new StringBuilder("nioHandler.doSelectionKey error:").append(e.toString()).toString());
						}
					} else {
						// This exception leaves doSelect; run logs it and pauses 1 s.
						throw new RuntimeException(new StringBuilder("selKey.attachment() must return NIOChannel!but it's ").append(att != null?att.getClass():null).toString());
					}
				}else{
					if(logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO)){
						logger.info(new StringBuilder("SelectionKey is invalid when do with chanel:").append(selKey.channel()).toString());
					}
					
				}
			}
			// Selector never removes keys from the selected set; without this clear, handled keys
			// would be dispatched again next round.
			selKeys.clear();
		}else{
			// Only zero results that took at most 20 ms count, and a slower empty select neither
			// adds to nor resets the count. Warnings start at 20 in a row and repeat each round.
			// At 100 the selector is rebuilt: if the last rebuild was at most 2000 ms ago (for
			// example 1500 ms), every channel is closed as well; otherwise the channels move to
			// the new selector.
			if(selCost <= 20){
				selectZeroCnt++;
				if(selectZeroCnt >= 20){
					if(logger!= null && logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN)){
						logger.warn(new StringBuilder("selector.select() return 0 immediately,not wait timeout!selectZeroCnt:").append(selectZeroCnt).toString());
					}	
				}
				if(selectZeroCnt >= 100){
        			if (logger != null) {
        				logger.warn(new StringBuilder("try to recreate this selector......").toString());
        			}
        			long currTime = System.currentTimeMillis();
        			//重新创建完成后，仍然发生空select，则用更激进的方式:关闭所有selector关联的socketChannel
        			if((currTime - lastReNewSelectorTime) <= 2000L){
        				if (logger != null) {
        					logger.warn(new StringBuilder("try to recreate this selector and close old socketChannel for already deadloop after recreate selector ......").toString());
        				}
        				this.recreateSelector(true);
        			}else{
        				this.recreateSelector(false);
        			}
        			selectZeroCnt = 0;
        			
        		}
			}

		}
		// The extra wait discards whatever it selects without dispatching it. waitTime is reset in
		// finally even if the select fails.
		if(waitTime > 0){//额外的一次性select
			try {
				keyCnt = selector.select(waitTime);
				selector.selectedKeys().clear();
				if(logger != null&& logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){
					logger.debug(new StringBuilder("wait select return:").append(keyCnt).toString());
				}	
			} catch (IOException e) {
				if(logger != null){
					logger.error("do with wait select error", e);
				}
			}finally{
				waitTime = 0;
			}
			selectZeroCnt = 0;					
		}
        
	}

	/**
	 * 关闭当前selector，重新新建selector，并把old selKey关联的channel重新注册到新的selector
	 * 
	 * @param destroyOldChannel 是否直接关闭所有旧channel,用于对常出现deadloop的一种处理
	 * @see #doSelect()
	 */
	public boolean recreateSelector(boolean destroyOldChannel){
		// Stamped before anything else, so even a failed attempt counts toward the 2000 ms check
		// in doSelect.
		this.lastReNewSelectorTime = System.currentTimeMillis();
		if(logger != null){
        	logger.warn(new StringBuilder("recreate selector[").append(selectorName).append("]...").toString());
        }
        Set<SelectionKey> keySet = selector.keys();
        Iterator<SelectionKey> itr = keySet.iterator();
        Selector newSelector = null;
        int i = 0;
        // Up to 3 tries to open a new selector. If all fail, newSelector stays null and the old
        // selector and its keys are left untouched.
        while(i < 3){
        	try {
    			newSelector = Selector.open();
    		} catch (IOException e1) {
    			if(logger != null){
    				logger.error(new StringBuilder("recreate[").append(i).append("] Selector[").append(selectorName).append("] error").toString(),e1);
    			}	
    			i++;
    			continue;
    		}
    		break;
        }
		
		if(newSelector != null){	
			while(itr.hasNext()){
				SelectionKey selKey = itr.next();
				Object att = selKey.attachment();
				// The attachment and interest ops are read before cancel, because they are carried
				// over to the new registration.
				int ops = selKey.interestOps();
	            try{
	            	selKey.cancel();
	            }catch(Exception e){}
	            if(destroyOldChannel){
	            	try {
						if(att instanceof NIOChannel) {
							((NIOChannel)att).close("recreateSelector...");
						}else{
							selKey.channel().close();
						}						
					} catch (Exception e1) {
						if(logger != null){
				        	logger.error("close socketchannel error", e1);
				        }					
					}  
	            }else{
	            	try {
						//restore key to r/w selector
						SelectionKey newSelKey = selKey.channel().register(newSelector, ops, att);
						if(att instanceof NIOChannel) {
							((NIOChannel)att).setSelKey(newSelKey);
						}
					} catch (Exception e) {
						if(logger != null){
				        	logger.error(new StringBuilder("reregister channel[").append(selKey.channel()).append("] error").toString(), e);
				        }
					}
	            }
	            
			}
			try {
				if(logger != null){
					logger.warn(new StringBuilder("close old_").append(selectorName).toString());
				}				
				selector.close();//close old selector
			} catch (Exception e) {
				if(logger != null){
		        	logger.error(new StringBuilder("close old_").append(selectorName).append(" error").toString(), e);
		        }				
			}
			// The swap happens only after the old selector is closed, and later selects run on the
			// new one.
			selector = newSelector;
			if(logger != null){
	        	logger.warn(new StringBuilder("recreate selector[").append(selectorName).append("] ok!").toString());
	        }
			return true;
		}
		if(logger != null){
        	logger.error(new StringBuilder("recreate selector[").append(selectorName).append("] failed!").toString());
        }		
		return false;
	}
	
	protected abstract void doSelectionKey(SelectionKey selKey,NIOSelectHandler nioHandler);
	
	protected void closeSelector(){
		// Each key is cancelled and its channel closed, through the NIOChannel when attached or
		// directly otherwise, before the selector itself is closed.
		Iterator<SelectionKey> itr = selector.keys().iterator();
		while (itr.hasNext()) {
			SelectionKey selKey = itr.next();
			try{
				selKey.cancel();
			}catch(Exception e){}
			try {
				Object att = selKey.attachment();
				if (att instanceof NIOChannel) {
					((NIOChannel) att)
							.close("closeSelector...");;
				} else {
					selKey.channel().close();
				}
			} catch (IOException e1) {
				if (logger != null) {
					logger.error("close socketchannel error", e1);
				}
			}
		}
		try {
			if(logger != null){
				logger.warn(new StringBuilder("close ").append(selectorName).toString());
			}				
			selector.close();
		} catch (IOException e1) {
			if(logger != null){
				logger.error(new StringBuilder("close ").append(selectorName).append(" error").toString(), e1);
			}				
		}
	}
	@Override
	public void run() {
		while (true) {
			// Thread.interrupted clears the flag. This is the only exit from the loop, and stop
			// relies on it.
			if(Thread.interrupted()){
				closeSelector();
				return;
			}
			try {
				doSelect();
			} catch (Throwable e) {				
				if(logger != null){
					logger.error("doSelect error,it may be a bug?", e);				
				}
				try {
					// Pauses after an unexpected error so a repeating failure does not spin the
					// CPU.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public void start() {
		// Starts only if there is no thread or the previous one has died. The selector is reopened
		// because stop sets it to null.
		if (thread == null	|| (thread != null && !thread.isAlive())) {
			try {
				if(this.selector == null){
					this.selector = Selector.open();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			thread = new Thread(this);
			// daemon is read here, so setDaemon must come before start to have any effect.
			thread.setDaemon(daemon);
			thread.setName(this.selectorName);
			thread.start();
			if(logger != null){
				logger.warn(new StringBuilder(String.valueOf(this.selectorName)).append(" start").toString());
			}			
		}		
	}

	public void stop() {
		if(thread == null){
			if(logger != null){
				logger.warn(new StringBuilder(String.valueOf(this.selectorName)).append(" is stopped!").toString());
			}
			return;
		}
		if(logger != null){
			logger.warn(new StringBuilder(String.valueOf(this.selectorName)).append(" stop...").toString());
		}
		
		// The interrupt marks the loop for exit, and wakeup releases a blocked select so the flag
		// is seen without waiting for the timeout.
		thread.interrupt();
		this.selector.wakeup();
		try {
			thread.join();
			// Cleared only after join succeeds, so a later start opens a fresh selector. If join
			// is interrupted, both fields keep their values.
			this.selector = null;
			this.thread = null;
		} catch (InterruptedException e) {
			if(logger != null){
				logger.error("when stop,thread.join error",e);
			}	
		}
	}

	public Thread getThread() {
		return thread;
	}

	public int getSelectTimeout() {
		return selectTimeout;
	}

	public void setSelectTimeout(int selectTimeout) {
		this.selectTimeout = selectTimeout;
	}
	
	public void wakeup(){
		this.selector.wakeup();
	}
	
	public Selector getSelector(){
		return this.selector;
	}
	public SelectionKey register(SelectableChannel sktChnl, int ops) throws ClosedChannelException{
		// Before start there is no thread, so any caller may register; after that, other threads
		// must submit the registration through addWork.
		if(thread != null && Thread.currentThread() != thread)
			throw new RuntimeException("register only invoke selector thread!");
		return sktChnl.register(this.selector,ops);
	}
	/**
	 * 
	 * @param sbf
	 * @param verbose 是否记录所有信息,false:仅key数量信息
	 */
	public void dumpInfo(StringBuffer sbf,boolean verbose){
		sbf.append(selectorName).append(":daemon:").append(daemon).append(";selectTimeout:").append(selectTimeout);
		sbf.append(";WorkQueue[").append(workQueue.size()).append("]");//此处是线程安全的
		if(verbose){
			ArrayList<Object> workList = null;
			synchronized(this){
				workList = new ArrayList<Object>(workQueue);
			}			
			sbf.append(":");
			Iterator<Object> itr = workList.iterator();
			int i = 1;
			while(itr.hasNext()){
				Object work = itr.next();
				sbf.append("\r\n");
				sbf.append("[work").append(i++).append("]:");
				sbf.append(work);
			}
		}
		HashSet<SelectionKey> keySet;
		synchronized(this){//selector在另外线程可能去修改Keys，此处需要前后保持一致，确保线程安全
			Set<SelectionKey> keySetTmp = selector.keys();
			keySet = new HashSet<SelectionKey>(keySetTmp);
		}
		sbf.append(";Keys[").append(keySet.size()).append("]");
		if(verbose){
			sbf.append(":");
			Iterator<SelectionKey> itr = keySet.iterator();
			int i = 1;
			while(itr.hasNext()){
				SelectionKey key = itr.next();
				Object att = key.attachment();
				sbf.append("\r\n");
				sbf.append("[key").append(i++).append("]:");
				if(att instanceof NIOChannel){
					NIOChannel chnl = (NIOChannel)att;
					chnl.toString(sbf);
				}else{
					sbf.append(key);
				}					
			}
		}
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}
	
	/**
	 * 一次性select
	 */
	public int getWaitTime() {
		return waitTime;
	}

	/**
	 * 一次性select
	 */
	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
	
}
