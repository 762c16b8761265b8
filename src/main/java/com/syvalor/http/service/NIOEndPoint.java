/*
 * Ties one selection key to its NIOSelectorMgr. A caller records the wanted read or write in
 * nioWork, queues the endpoint with the manager and wakes the selector so that a blocked select
 * returns to act on it. close shuts the channel and drops the key.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class NIOEndPoint
{
    protected SelectionKey key;
    protected NIOSelectorMgr selectMgr;

    public static final int NIOWORK_NONE = 0;
    public static final int NIOWORK_READ = 1;
    public static final int NIOWORK_WRITE = 2;
    public static final int NIOWORK_CANCEL = 2;
    protected int nioWork=NIOWORK_NONE;

    NIOEndPoint(SelectionKey key,NIOSelectorMgr selectMgr)
    {
        this.key = key;
        this.selectMgr = selectMgr;
    }

    public void requestReadData()
    {
        nioWork = NIOWORK_READ;
        selectMgr.addWork(this);
        selectMgr.selector.wakeup();
    }

    public void requestWriteData()
    {
        nioWork = NIOWORK_WRITE;
        selectMgr.addWork(this);
        selectMgr.selector.wakeup();
    }
    
    public void close(boolean isSync) {
    	if(key!=null)
    	{
    		AbstractLogger logger = selectMgr.server.logger;
    		if(logger!=null && logger.isEnableFor(AbstractLogger.LOGLEVEL_INFO))
    		{
    			logger.info(new StringBuilder("close socketchannel:")
    								.append(key.channel())
    								.toString());
    		}
    		
    		try
    		{
    			key.channel().close();
    		}
    		catch (IOException e)
    		{
    			if(logger!=null)
    			{
    				selectMgr.server.logger.error("close socketchannel error", e);
    			}
    		}
    		// Nulling the key makes a repeated close do nothing. Only when isSync is false is the
    		// selector also woken.
    		key = null;
    		if(!isSync)
    			selectMgr.selector.wakeup();
    	}
	}
}
