/*
 * Keeps free lists of heap ByteBuffers for the NIO server in three sizes: 4096 bytes for requests,
 * 15360 for responses and 1024 for headers. getByteBuffer hands out a pooled buffer or allocates a
 * new one. backByteBuffer clears a buffer and appends it to its list. Each list and its counter
 * are guarded by the lock of their BufferInfo. Nothing in this class ever removes a buffer except
 * to hand it out, so the pools only grow.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class NIOBufferCache
{
    /**
     * Kinds index bufferInfoArr, so 0, 1 and 2 must follow its entry order. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int BUFFER_KIND_REQ = 0;
    public static final int BUFFER_KIND_RESP = 1;
    public static final int BUFFER_KIND_HEADER = 2;

    static class BufferInfo
    {
        int bufferSize;
        /**
         * Counts every buffer allocated for this kind. If buffers come back to their own kind,
         * this minus the free list size is the number in use; for example, 5 allocated with 2 free
         * means 3 out.
         */
        int allBufferCnt;
        String name;

        LinkedList<ByteBuffer> bufferList = new LinkedList<ByteBuffer>();

        BufferInfo(int bufferSize,String name)
        {
            this.bufferSize = bufferSize;
            this.name = name;
        }

        public void toString(StringBuffer sbf)
        {
            synchronized(this)
            {
                sbf.append("Name:").append(name)
                    .append(";bufferSize:").append(bufferSize)
                    .append(";allBufferCnt:").append(allBufferCnt)
                    .append(";freeBufferCnt:").append(bufferList.size());
            }
        }
    }

    public BufferInfo[] bufferInfoArr = new BufferInfo[]{
            new BufferInfo(4096,"RequestBuffer"),
            new BufferInfo(15*1024,"ResponseBuffer"),
            new BufferInfo(1024,"HeaderBuffer"),
    };
    
    protected NIOHttpServer server;

    NIOBufferCache(NIOHttpServer server)
    {
        this.server = server;
    }

    private ByteBuffer newByteBuffer(BufferInfo bufferInfo)
    {
        if(server.logger!=null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
        {
            server.logger.debug(new StringBuilder("new a ").append(bufferInfo.name).toString());
        }
        ByteBuffer bb = ByteBuffer.allocate(bufferInfo.bufferSize);
        synchronized (bufferInfo)
        {
            bufferInfo.allBufferCnt++;
        }
        return bb;
    }

    public ByteBuffer getByteBuffer(int bufferKind)
    {
        BufferInfo bufferInfo = bufferInfoArr[bufferKind];
        if(server.logger!=null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
        {
            server.logger.debug(new StringBuilder("get ").append(bufferInfo.name).append(" from bufferCache").toString());
        }
        synchronized (bufferInfo)
        {
            if (bufferInfo.bufferList.size() > 0)
            {
                // Buffers are taken from the front and returned to the back, so free buffers are
                // reused in turn.
                return bufferInfo.bufferList.removeFirst();
            }
            else
            {
                return newByteBuffer(bufferInfo);
            }
        }
    }

    public void backByteBuffer(ByteBuffer bb, int bufferKind)
    {
        // Cleared before pooling so that the next user starts at position 0 with the limit at
        // capacity.
        bb.clear();

        BufferInfo bufferInfo = bufferInfoArr[bufferKind];
        if(server.logger!=null && server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG))
        {
            server.logger.debug(new StringBuilder("back ").append(bufferInfo.name).append(" to bufferCache").toString());
        }

        synchronized (bufferInfo)
        {
            bufferInfo.bufferList.add(bb);
        }
    }

    public void toString(StringBuffer sbf)
    {
        for(int i=0;i<bufferInfoArr.length;i++)
        {
            if(i>0)
            {
                sbf.append("\r\n");
            }
            bufferInfoArr[i].toString(sbf);
        }
    }

    @Override
    public String toString()
    {
        StringBuffer sbf = new StringBuffer(512);
        toString(sbf);
        return sbf.toString();
    }
}
