/*
 * Represents one backend address behind an HttpProxy and pairs client proxy channels with
 * connections to that address. A client channel enters waitChnlQueue through putWaitHttpChannel,
 * and instProxyedChnl asks canRequestProxyedChnl whether another non-blocking connection may be
 * opened. When a connection completes, recvNewProxyedChnl pairs it with the oldest live waiting
 * channel or parks it in proxyedChnlPool. Two shared counters steer these choices: reqClientCnt,
 * raised and lowered around each client request by IncReqClientCnt and DecReqClientCnt, and
 * reqProxyedChnlCnt, which counts connection requests issued by instProxyedChnl. Health is kept in
 * nodeHealth and flipped by the connect success and failure notifications.
 */
package com.syvalor.nio.http;

import com.syvalor.nio.NIOChannelPool;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOTcpChannel;
import com.syvalor.nio.channel.FixedStatusHttpPrxyedChnl;
import com.syvalor.nio.channel.HttpProxyChannel;
import com.syvalor.nio.channel.HttpProxyedChannel;
import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ClusterNode
{
    protected AbstractLogger logger;
    
    // 后台服务的IP
    protected String proxyedIp;

    // 后台服务的端口
    protected int proxyedPort;
    
    /**
     * Holds established backend connections; its core and maximum sizes are copied from httpProxy
     * once in the constructor.
     */
    protected NIOChannelPool proxyedChnlPool;
    
    protected HttpProxy httpProxy;
    
    // 本节点属于的ProxyedServer
    protected ProxyedServer proxyedServer;
    /**
     * ClusterSslNode sets this to true in each of its constructors.
     */
    protected boolean isHttps = false;
    
    // 本节点在ProxyedServer中的序号
    protected int indexInServer;
    
    /**
     * 当前等待服务器的客户请求队列
     */
    protected ConcurrentLinkedQueue<HttpProxyChannel> waitChnlQueue = 
            new ConcurrentLinkedQueue<HttpProxyChannel>();
    
    /**
     * 请求连接服务器的个数
     */
    protected AtomicInteger reqProxyedChnlCnt = new AtomicInteger();
    
    /**
     * 当前正请求该服务器的客户数量
     */
    private AtomicInteger reqClientCnt = new AtomicInteger();
    
    // 节点健康状态
    protected AtomicBoolean nodeHealth = new AtomicBoolean(true);

    // 当前节点对应的状态channel
    protected FixedStatusHttpPrxyedChnl statusChnl = new FixedStatusHttpPrxyedChnl(this);
    
    /**
     * httpProxy must be non-null because its logger and pool sizes are read here; pool sizes are
     * copied, so later changes on httpProxy do not reach this node.
     */
    public ClusterNode(HttpProxy httpProxy,String proxyedIp, int proxyedPort)
    {
        if (proxyedIp == null || "".equals(proxyedIp))
            throw new IllegalArgumentException("proxyedIp is null!");
        // The port must lie in 1..65535, except when the runtime class is named
        // com.syvalor.tunnel.http.ReverseClusterNode, which accepts any port value.
        if (!this.getClass().getName().equals("com.syvalor.tunnel.http.ReverseClusterNode"))
        {
            if (proxyedPort <= 0 || proxyedPort >= 65536)
                throw new IllegalArgumentException("proxyedPort["+proxyedPort+"]<=0 || >=65536!");
        }
        
        this.httpProxy = httpProxy;
        this.logger = this.httpProxy.getLogger();
        this.proxyedChnlPool = new NIOChannelPool(logger);
        this.proxyedChnlPool.setCorePoolCnt(this.httpProxy.getCorePoolCnt());
        this.proxyedChnlPool.setMaxPoolCnt(this.httpProxy.getMaxPoolCnt());
        this.proxyedIp = proxyedIp;
        this.proxyedPort = proxyedPort;
    }
    
    /**
     * 把当前节点从ProxyedServer中剔除
     */
    void removeSelfFromProxyedServer()
    {
        
        String msg = "clusterNode["+proxyedIp+":"+proxyedPort+"] is removed from proxyedServer["+
                proxyedServer.getServerName()+"]";
        
        // getChanel(0) is called until it returns null, and each pooled channel it yields is
        // closed with the removal message.
        HttpProxyedChannel hpdc = proxyedChnlPool.getChanel(0);
        while(hpdc != null)
        {
            hpdc.close(msg);
            hpdc = proxyedChnlPool.getChanel(0);
        }
        
        // The loop ends only if each fetchAndDoWaitReqChnl call takes the queue head away;
        // otherwise peek keeps returning the same channel. A temporary status channel is used so
        // that the removal message does not change the shared statusChnl.
        HttpProxyChannel hpc = waitChnlQueue.peek();
        FixedStatusHttpPrxyedChnl fshpc = new FixedStatusHttpPrxyedChnl(this);
        fshpc.setResponseMsg(msg);
        while(hpc != null)
        {
            fshpc.fetchAndDoWaitReqChnl();
            hpc = waitChnlQueue.peek();
        }
    }
    
    /**
     * Appends the counters, pool state and waiting queue to sbf; verbose mode lists each waiting
     * channel numbered from 1, and the other mode prints only the queue size.
     */
    public void dumpInfo(StringBuffer sbf,boolean verbose)
    {
        sbf.append("proxyedIp:").append(this.proxyedIp).append(";")
                .append("proxyedPort:").append(this.proxyedPort).append(";")
                .append("indexInServer:").append(this.indexInServer).append(";")
                .append("reqClientCnt:").append(this.reqClientCnt.intValue()).append(";")
                .append("reqProxyedChnlCnt:").append(this.reqProxyedChnlCnt.intValue());
        sbf.append("\r\nProxyedChnlPool:");
        proxyedChnlPool.dumpInfo(sbf,verbose);
        
        if (verbose)
        {
            // Copying takes one snapshot, so the printed count and the listed entries agree while
            // other threads change the queue.
            List<NIOTcpChannel> chnlList = new ArrayList<NIOTcpChannel>(waitChnlQueue);
            sbf.append("\r\nWaitChnlQueue");
            sbf.append("[").append(chnlList.size()).append("]");
            sbf.append(":\r\n");
            int i=1;
            for (Iterator<NIOTcpChannel> itr = chnlList.iterator(); itr.hasNext();  )
            {
                NIOTcpChannel chnl = itr.next();
                if(i>1)
                    sbf.append("\r\n");
                sbf.append("[waitChnl").append(i++).append("]:");
                chnl.toString(sbf);
            }
        }
        else
        {
            sbf.append("\r\nWaitChnlQueue");
            sbf.append("[").append(waitChnlQueue.size()).append("]");
        }
    }
    
    /**
     * 减少当前临时调用服务端的连接数,当为0时调用noReqClientNotify
     */
    public void DecReqClientCnt(HttpProxyChannel hpc)
    {
        int i = 0;
        try
        {
            // Removal is tried only for channels in the REQSEND or WAITRESP state; a successful
            // removal releases one pending connection request.
            int hpcStatus = hpc.getStatus();
            if(hpcStatus == HttpProxyChannel.STATUS_REQSEND || hpcStatus == HttpProxyChannel.STATUS_WAITRESP)
            {
                if (waitChnlQueue.remove(hpc))
                    DecReqProxyedChnlCnt();
            }
            
        }
        catch (Exception e)
        {
            if (logger != null)
                logger.error("DecReqClientCnt.removeWaitChnl error",e);
        }
        finally
        {
            // This runs even if the removal threw, so the client count always drops. When it
            // reaches 0 or below, e.g. 1 becomes 0, noReqClientNotify clears the pending
            // connection count.
            i = reqClientCnt.decrementAndGet();
            if (i <= 0)
            {
                noReqClientNotify();
            }
        }    
    }
    
    /**
     * Subclass hook called when no client is left; by default it clears reqProxyedChnlCnt.
     */
    protected void noReqClientNotify()
    {
        resetReqProxyedChnlCnt();
    }
    
    /**
     * 当前临时调用服务端的连接数+1
     */
    public void IncReqClientCnt()
    {
        reqClientCnt.incrementAndGet();
    }

    public void setLogger(AbstractLogger logger)
    {
        this.logger = logger;
        this.proxyedChnlPool.setLogger(logger);
    }
    
    /**
     * 重置当前等待服务器返回的客户数量
     * @return:原来的记数值
     */
    public int resetReqProxyedChnlCnt()
    {
       // The read first skips a write when the count is already 0. The previous value is returned,
       // e.g. 3 becomes 0 and 3 is returned.
       if (reqProxyedChnlCnt.intValue() != 0)
       {
           return reqProxyedChnlCnt.getAndSet(0);
       }
       return 0;
    }
    
    /**
     * 减少当前临时等待的proxyedChnl数,不小于0
     */
    public int DecReqProxyedChnlCnt()
    {
        // If the counter was already 0, decrementing gives -1, so it is set back to 0 and 0 is
        // returned.
        int i = reqProxyedChnlCnt.decrementAndGet();
        if(i<0)
        {
            i = 0;
            reqProxyedChnlCnt.set(0);
        }
        return i;
    }
    
    /**
     * 取得当前等待的channel连接<队列首部>,跳过已关闭的channel
     * @return:无等待通道时=null
     */
    public HttpProxyChannel getWaitChannel()
    {
        // Closed channels polled from the head are dropped for good, so no later call sees them.
        HttpProxyChannel hpc = null;
        do
        {
            hpc = waitChnlQueue.poll();
            if (hpc == null)
                return hpc;
        } while (hpc.isClosed());
        
        return hpc;
    }
    
    /**
     * Refuses when the pool is at its maximum. Below the core size any request is allowed. Between
     * core and maximum a new connection is allowed only while pending requests plus pooled
     * channels do not exceed active clients: 2 pending, 5 pooled and 6 clients gives 7 > 6, so
     * false, while 7 clients gives true.
     */
    protected boolean canRequestProxyedChnl()
    {
        if (this.proxyedChnlPool.isFull())
        {
            if (logger != null)
                logger.warn("proxyedChnlPool is full!");
        }
        else
        {
            if (this.proxyedChnlPool.isCoreFull())
            {
                int reqCnt = this.reqProxyedChnlCnt.intValue();
                int cltCnt = this.reqClientCnt.intValue();
                int poolCnt = this.proxyedChnlPool.getPoolCnt();
                if (reqCnt + poolCnt > cltCnt)
                {
                    if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
                    {
                        logger.debug("reqProxyedChnlCnt["+reqCnt+"]+proxyedChnlPoolCnt["+
                                        poolCnt+"]>reqClientCnt["+cltCnt+"]!");
                    }
                    return false;
                }
            }
            return true;
        }
        
        return false;
    }

    /**
     * 新的代理channel连接创建成功
     * @param proxyedChnl
     */
    public void recvNewProxyedChnl(HttpProxyedChannel proxyedChnl)
    {
        // The channel is registered with the pool first and then handed to the oldest live waiting
        // client, if there is one.
        proxyedChnlPool.connectChannel(proxyedChnl);
        
        HttpProxyChannel hpc = getWaitChannel();
        if(hpc != null)
        {
            if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
                logger.info("setWaitChannelPeer ok! channel:"+hpc.getSocketString()
                        +";peer:"+proxyedChnl.getSocketString());
            
            hpc.setPeer(proxyedChnl);
            
            // Write interest lets the waiting request be forwarded. The selector is woken only
            // when the caller is not the selector's own thread, so a blocked select picks up the
            // new interest set.
            proxyedChnl.getSelKey().interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
            if (Thread.currentThread() != proxyedChnl.getSelMgr().getThread())
                proxyedChnl.getSelKey().selector().wakeup();
        }
        else
        {
            if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
                logger.info("setWaitChannelPeer but waitChannel is null,put it to pool!");
            // With no client waiting, only read interest is kept and the channel goes back to the
            // pool for a later request.
            proxyedChnl.getSelKey().interestOps(SelectionKey.OP_READ);
            
            this.proxyedChnlPool.requeue(proxyedChnl);
        }
    }

    /**
     * Starts a non-blocking connect and wraps the socket in an HttpProxyedChannel registered for
     * OP_CONNECT on the selector manager that httpProxy hands out next; custArg passes this node
     * and the retry count to that channel. On IOException the socket is closed and null is
     * returned; on RuntimeException it is closed and the exception is rethrown.
     */
    protected NIOTcpChannel connectProxyedServer(HttpProxyChannel hpc,int retryInstCnt)
    {
        SocketAddress sa = new InetSocketAddress(proxyedIp, proxyedPort);
        SocketChannel sc = null;
        try
        {   
            sc = SocketChannel.open();
            sc.socket().setTcpNoDelay(true);
            sc.configureBlocking(false);
            sc.connect(sa);
            if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
                logger.info("connectProxyedServer return:"+sc);
            
            NIOSelectorMgr nextSelMgr = this.httpProxy.getNextSelectorMgr();
            Object custArg = new Object[]{this,new Integer(retryInstCnt)};
            HttpProxyedChannel cp = new HttpProxyedChannel(sc, this, nextSelMgr,
                    SelectionKey.OP_CONNECT,custArg);
            return cp;
        }
        catch (IOException | RuntimeException e)
        {
            if (e instanceof IOException)
                logger.error("create http proxyed Channel error",e);
            try
            {
                if (sc != null)
                    sc.close();
            }
            catch (IOException e1)
            {
                logger.error("clientChnl.close error",e1);
            }
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            return null;
        }
    }
    
    /**
     * A retry count is carried over only when reqObj is itself an HttpProxyedChannel; for a
     * waiting client or null it starts at 0. Returns false only when connectProxyedServer returned
     * null.
     */
    protected boolean sendProxyedChnlReq(Object reqObj)
    {
        HttpProxyedChannel cpTmp = null;
        int retryInstCnt = 0;
        if (reqObj instanceof HttpProxyedChannel)
        {
            cpTmp = (HttpProxyedChannel) reqObj;
            retryInstCnt = cpTmp.getRetryInstCnt();
        }
        HttpProxyedChannel cp = (HttpProxyedChannel) connectProxyedServer(null,retryInstCnt);
        if(cp == null)
        {
            logger.error("connectProxyedServer failed!");
            return false;
        }
        return true;
    }
    
    /**
     * 初始化后台服务连接终端
     * @param reqObj 为null时取等待队列首部的channel
     */
    public boolean instProxyedChnl(Object reqObj)
    {
        AbstractLogger logger = this.httpProxy.getLogger();
        // With no explicit request, the queue head is used. An empty queue with the core pool
        // already full means no connection is needed, but an empty queue below the core size still
        // opens one with reqObj null, which fills the pool.
        if (reqObj == null)
        {
            HttpProxyChannel waitHpc = waitChnlQueue.peek();
            if (waitHpc == null && this.proxyedChnlPool.isCoreFull())
            {
                if (logger != null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
                    logger.info("found waitChannel is null,when instProxyedChnl from poolCnt=0!");
                return false;
            }
            reqObj = waitHpc;
        }
        
        if(canRequestProxyedChnl())
        {
            // The count is raised before the attempt so that concurrent canRequestProxyedChnl
            // checks see it; each failing path below takes it back.
            reqProxyedChnlCnt.incrementAndGet();
            try
            {
                
                int retrySendReqCnt = 0;
                boolean b = sendProxyedChnlReq(reqObj);
                while (!b)
                {
                    // The post-increment compares before counting, so with retryConnProxyedChnlCnt
                    // 2 the checks at 0, 1 and 2 pass and 3 breaks: one first try plus three
                    // retries, four attempts in all.
                    if (retrySendReqCnt++ > this.httpProxy.retryConnProxyedChnlCnt)
                        break;
                    
                    if (logger != null)
                        logger.info("sendProxyedChnlReq retry_"+retrySendReqCnt);
                    b = sendProxyedChnlReq(reqObj);
                }
                if (!b)
                {
                    if (logger != null)
                        logger.warn("sendProxyedChnlReq failed!");
                    // Every attempt failed, so the pending count is taken back. When the pool is
                    // empty, the first live waiting client is closed because no connection exists
                    // to serve it. true is still returned, as it is whenever canRequestProxyedChnl
                    // allowed an attempt.
                    reqProxyedChnlCnt.decrementAndGet();
                    // 当前可能已经没有在连接,也没有waitChannel了...
                    if (this.proxyedChnlPool.getPoolCnt() <= 0)
                    {
                        HttpProxyChannel hpc = getWaitChannel();
                        if (hpc != null)
                            hpc.close("connectProxyedServer failed!");
                    }
                    return true;
                }
                return true;
                
            }
            catch (RuntimeException e)
            {
                // The count is restored before rethrowing so that the failed connect does not hold
                // down later canRequestProxyedChnl checks.
                reqProxyedChnlCnt.decrementAndGet();
                throw e;
            }
        }
        
        return false;
    }
    
    /**
     * Throws when the pool is at its maximum and HttpProxyChannel.keepPeer is set. Otherwise the
     * client is queued before instProxyedChnl runs, so that recvNewProxyedChnl can find it when a
     * connection completes.
     */
    public boolean putWaitHttpChannel(HttpProxyChannel hpc)
    {
        // 当前获取不到可以用的proxyedChnl连接...只能等待了
        if (proxyedChnlPool.isFull() && HttpProxyChannel.keepPeer)
            throw new NoSuchElementException("can't get proxyedChnl from Pool,please" +
                    " increase the size of pool!");
        
        waitChnlQueue.offer(hpc);
        return instProxyedChnl(hpc);
    }

    public NIOChannelPool getProxyedChnlPool()
    {
        return proxyedChnlPool;
    }

    /**
     * <li>方法名 :：getProxyedIp()
     * <li>功能说明 :
     * <li>return :String  返回后台服务的IP
     */
    public String getProxyedIp()
    {
        return proxyedIp;
    }

    public void setProxyedIp(String proxyedIp)
    {
        this.proxyedIp = proxyedIp;
    }

    /**
     * <li>方法名 :：getProxyedPort()
     * <li>功能说明 :
     * <li>return :int  返回后台服务的端口
     */
    public int getProxyedPort()
    {
        return proxyedPort;
    }

    public void setProxyedPort(int proxyedPort)
    {
        this.proxyedPort = proxyedPort;
    }

    public HttpProxy getHttpProxy()
    {
        return httpProxy;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two nodes are equal when they share the same HttpProxy instance, IP string and port;
        // subclass type and SSL settings are not compared.
        if (obj instanceof ClusterNode)
        {
            ClusterNode node = (ClusterNode)obj;
            if(node.httpProxy == this.httpProxy 
                    && node.proxyedIp.equals(this.proxyedIp)
                    && node.proxyedPort == this.proxyedPort)
                return true;
            return false;
        }
        return false;
    }

    public AtomicInteger getReqClientCnt()
    {
        return reqClientCnt;
    }

    public int getIndexInServer()
    {
        return indexInServer;
    }

    public ProxyedServer getProxyedServer()
    {
        return proxyedServer;
    }

    public boolean isHealth()
    {
        return nodeHealth.get();
    }
    
    public void connectNodeSuccNofify()
    {
        // compareAndSet changes the flag only on a real transition, so repeated notifications
        // leave it unchanged.
        nodeHealth.compareAndSet(false, true);
    }
    
    public void connectNodeFailedNotify()
    {
        nodeHealth.compareAndSet(true, false);
        
        // The status channel is asked to handle a waiting request only when no pooled channel
        // exists.
        if (this.proxyedChnlPool.getPoolCnt() <= 0)
            statusChnl.fetchAndDoWaitReqChnl();
    }

    public FixedStatusHttpPrxyedChnl getStatusChnl()
    {
        return statusChnl;
    }
    
    
}
