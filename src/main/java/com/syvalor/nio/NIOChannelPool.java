/*
 * Holds idle HttpProxyedChannel objects for reuse, either in a lock-free queue or, in sync mode,
 * in a LinkedList guarded by its own monitor. connectChannel counts a channel into poolCnt,
 * getChanel hands out the first idle channel that is not closed, requeue marks one idle and queues
 * it, and remove uncounts it and takes it out of the idle collection if it was idle. remove may
 * also ask the channel's ClusterNode to create a new proxied channel when clients are waiting or
 * the core count is not met. poolCnt counts attached channels whether idle or in use, not only
 * queued ones.
 */
package com.syvalor.nio;

import com.syvalor.nio.channel.HttpProxyedChannel;
import com.syvalor.nio.http.ClusterNode;
import com.syvalor.util.log.AbstractLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通道池管理器
 */
public class NIOChannelPool {
	private AbstractLogger logger;
	private ConcurrentLinkedQueue<HttpProxyedChannel> pool;
	private LinkedList<HttpProxyedChannel> syncPool;
	/**
	 * Raised by connectChannel and lowered by remove, and read by isFull and isCoreFull.
	 */
	private AtomicInteger poolCnt;
	protected boolean syncMode;
	
	/**
	 * With the default of 0, isCoreFull is true whenever poolCnt is not negative, so the core
	 * refill branch in remove stays off.
	 */
	protected int corePoolCnt = 0;
	/**
	 * A value of 0 or less turns isFull off entirely.
	 */
	protected int maxPoolCnt = 2000;
	
	public NIOChannelPool(boolean syncMode,AbstractLogger logger)
	{
		this.logger=logger;
		this.syncMode=syncMode;
		poolCnt=new AtomicInteger();
		// Only the collection for the mode chosen here is created; setSyncMode creates the other
		// when it is needed. syncPool is guarded by its own monitor.
		if(this.syncMode)
		{
			syncPool=new LinkedList<HttpProxyedChannel>();
		}else{
			pool=new ConcurrentLinkedQueue<HttpProxyedChannel>();
		}
	}
	
	public NIOChannelPool(AbstractLogger logger)
	{
		this(false,logger);
	}
	public boolean remove(HttpProxyedChannel chnl)
	{
		boolean b=false;		
		// The old status is read before it is overwritten, so the idle collection is searched only
		// for a channel that was idle.
		int oldStatus=chnl.getPoolStatus();
		chnl.setPoolStatus(HttpProxyedChannel.PS_POOL_NO);		
		ClusterNode node=chnl.getNode();
		// Decremented first so the checks below see the count without this channel; for example, a
		// count of 1 becomes 0, and with 3 waiting clients a new channel is requested.
		int currCnt=poolCnt.decrementAndGet();
		int cltCnt=node.getReqClientCnt().intValue();
		
		//池中已无通道但仍有客户端请求，或核心通道数不足时，补建代理通道
		if(currCnt<=0&&cltCnt>0)
		{
			if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
				logger.info(new StringBuilder("poolCnt[").append(currCnt).append("],but clientCnt[").append(cltCnt).append("],so instProxyedChnl!").toString());
			try{
				// A failure to create the replacement is logged and the removal carries on.
				node.instProxyedChnl(null);
			}catch(Exception e){
				if(logger!=null)
					logger.error("pool_instProxyedChnl(null[has client req]) error:",e);
			}
		}else if(!isCoreFull()&&chnl.getServer().getClass().getName().equals("com.syvalor.tunnel.http.ReverseHttpProxy")){
			if(logger!=null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
				logger.info(new StringBuilder("poolCnt[").append(currCnt).append("],but coreCnt[").append(corePoolCnt).append("],so instProxyedChnl!").toString());
			try{
				node.instProxyedChnl(null);
			}catch(Exception e){
				if(logger!=null)
					logger.error("pool_instProxyedChnl(null[core not full]) error:",e);
			}
		}
		if(oldStatus==HttpProxyedChannel.PS_POOL_IDEL){
			if(syncMode)
			{
				synchronized(syncPool)
				{
					b= syncPool.remove(chnl);
				}
			}else
				b=pool.remove(chnl);
		}
		// True only when the channel was idle and was found and removed from the idle collection.
		return b;
	}
	
	public void destroy()
	{
	}
	
	public boolean isFull()
	{
		if(maxPoolCnt<=0) return false;
		if(this.poolCnt.intValue()>=maxPoolCnt) return true;
		return false;
	}
	
	public boolean isCoreFull()
	{
		if(this.poolCnt.intValue()>=corePoolCnt) return true;
		return false;
	}
	
	private HttpProxyedChannel getChanelImpl(ConcurrentLinkedQueue<HttpProxyedChannel> poolArg)
	{
		return poolArg.poll();
	}
	/**
	 * Ignores its argument and always locks and reads syncPool, marking the taken channel as in
	 * use while still under the lock.
	 */
	private HttpProxyedChannel getChannelImpl(LinkedList<HttpProxyedChannel> poolArg)
	{
		HttpProxyedChannel chnl=null;
		synchronized(syncPool)
		{
			if(syncPool.size()>0)
			{
				chnl=syncPool.removeFirst();
				chnl.setPoolStatus(HttpProxyedChannel.PS_POOL_USE);
			}
		}	
		return chnl;
	}
	
	
	
	//取出一个未关闭的空闲通道，池空时返回null
	public HttpProxyedChannel getChanel(int keepAliveTime)
	{
		HttpProxyedChannel chnl=null;
		// Closed channels taken off the collection are logged and dropped, and the loop ends with
		// a live channel, or with null once the collection is empty.
		while(true){
			if(syncMode)
			{
				chnl=getChannelImpl(syncPool);
			}else{
				chnl=getChanelImpl(pool);
			}
			if(chnl==null)
			{
				return null;
			}
			
			if(!chnl.isClosed()){
				chnl.setPoolStatus(HttpProxyedChannel.PS_POOL_USE);
				return chnl;
			}

			if (logger != null&&logger.isEnableFor(AbstractLogger.LOGLEVEL_WARN))
				logger.warn(new StringBuilder("Channel is closed(get it again):").append(chnl).toString());
		}
	}
	public void requeue(HttpProxyedChannel chnl)
	{
		// The status is set before the channel becomes visible in the collection, so a concurrent
		// remove finds it marked idle; poolCnt is not changed here.
		chnl.setPoolStatus(HttpProxyedChannel.PS_POOL_IDEL);
		if(syncMode)
		{
			synchronized(syncPool)
			{
				syncPool.add(chnl);
			}
		}else{
			pool.offer(chnl);
		}
	}
	
	public void connectChannel(HttpProxyedChannel chnl){
		chnl.setPool(this);
		// Only counts the channel; it is not offered to takers until requeue is called.
		poolCnt.getAndIncrement();
	}
	
	public int getPoolCnt(){
		return poolCnt.intValue();
	}
	
	public boolean hasChnannel(){
		if(syncMode){
			synchronized(syncPool){
				return syncPool.size()>0;
			}
		}else if(pool.peek()!=null){
			return true;
		}
		return false;
	}
	
	public void dumpInfo(StringBuffer sbf,boolean verbose){
		sbf.append("syncMode:").append(syncMode).append(";corePoolCnt:").append(corePoolCnt).append(";maxPoolCnt:").append(maxPoolCnt).append(";poolCnt:").append(poolCnt.intValue()).append(";IdelChannelList");
	
		List<NIOTcpChannel> chnlList=null;
		if(syncMode){
			synchronized(syncPool)
			{
				// Copied under the lock so the printing below runs without holding it.
				chnlList=new ArrayList<NIOTcpChannel>(syncPool);
			}
		}else{
			chnlList=new ArrayList<NIOTcpChannel>(pool);
		}
		sbf.append("[").append(chnlList.size()).append("]");
		// Without verbose, only the idle count is written.
		if(!verbose)
			return;
		sbf.append(":");
		int i=1;
		for(NIOTcpChannel chnl:chnlList){
			sbf.append("\r\n");
			sbf.append("[chnl").append(i++).append("]:") ;
			chnl.toString(sbf);
		}
	}

	public boolean isSyncMode() {
		return syncMode;
	}

	/**
	 * Creates the collection for the new mode if it is missing; channels already queued in the
	 * other collection stay there and are not moved.
	 */
	public void setSyncMode(boolean syncMode) {
		if(syncMode&&syncPool==null)
			syncPool=new LinkedList<HttpProxyedChannel>();
		else if(!syncMode&&pool==null)
			pool=new ConcurrentLinkedQueue<HttpProxyedChannel>();
		this.syncMode = syncMode;
	}

	public int getMaxPoolCnt() {
		return maxPoolCnt;
	}

	public void setMaxPoolCnt(int maxPoolCnt) {
		this.maxPoolCnt = maxPoolCnt;
	}

	public int getCorePoolCnt() {
		return corePoolCnt;
	}

	public void setCorePoolCnt(int corePoolCnt) {
		this.corePoolCnt = corePoolCnt;
	}

	public AbstractLogger getLogger() {
		return logger;
	}

	public void setLogger(AbstractLogger logger) {
		this.logger = logger;
	}
}
