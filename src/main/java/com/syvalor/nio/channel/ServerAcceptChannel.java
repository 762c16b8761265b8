/*
 * Selector-registered wrapper for a listening server socket. It only accepts connections, so the
 * data read/write and interest-update methods throw UnsupportedOperationException.
 */
package com.syvalor.nio.channel;

import com.syvalor.nio.NIOChannel;
import com.syvalor.nio.NIOSelectorMgr;
import com.syvalor.nio.NIOServer;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;

public class ServerAcceptChannel extends NIOChannel{

    public ServerAcceptChannel(SelectableChannel selectableChnl, NIOServer server,NIOSelectorMgr selMgr,int ops) {
        super(selectableChnl, server,selMgr, ops,null);
    }
    
    public void readData() throws IOException{
        throw new UnsupportedOperationException(); //不会执行,可能执行到就是出错了 
    }
    
    public void writeData() throws IOException{
        throw new UnsupportedOperationException();
    }

    /**
     * Returns an error text instead of throwing, so building a description never fails, even on a
     * closed socket.
     */
    public  String getSocketString(){
        try{
            return ((ServerSocketChannel)selectableChnl).socket().toString();
        }catch(Throwable e){
            return new StringBuilder("getSocketString error:").append(e.toString()).toString();
        }
        
    }
    
    /**
     * Returns zero regardless of the time or selector passed in.
     */
    public int getSelectTimeout(long now,NIOSelectorMgr selMgr) {
        return 0;
    }
    
    @Override
	public boolean isTcpMode() {
        return true;
    }
    
    public void selKeyInterestOps(){
        throw new UnsupportedOperationException();
    }
}
