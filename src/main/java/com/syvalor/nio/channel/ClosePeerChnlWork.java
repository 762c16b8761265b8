/*
 * Runnable queued onto a channel's own selector thread; it detaches the channel from its peer and
 * then closes it with the given cause.
 */
package com.syvalor.nio.channel;

/**
 * 关闭这个对端的节点.线程间的处理方式,必须派发到这个对端channel所在的线程处理
 */
public class ClosePeerChnlWork implements Runnable{
    
    /**
     * 需要被关闭的远端channel
     */
    PeeredChannel chnl;
    
    /**
     * 关闭的原因
     */
    String cause ;
    
    public ClosePeerChnlWork(PeeredChannel chnl,String cause){
        this.chnl =chnl;
        this.cause =cause;
    }
    
    public void run(){
        /**
         * 清理被关闭节点的对端,防止时序导致的死循环
         */
        chnl.setPeer(null);
        /**
         * 关闭被关闭的对端节点
         */
        chnl.close(cause);
    }
}
