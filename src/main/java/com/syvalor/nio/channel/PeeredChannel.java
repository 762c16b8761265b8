/*
 * A channel paired with one peer TCP channel that can be closed with a reason.
 */
package com.syvalor.nio.channel;

import com.syvalor.nio.NIOTcpChannel;

public interface PeeredChannel {
    public void setPeer(NIOTcpChannel peer) ;
    public NIOTcpChannel getPeer();
    public void close(String dstr);
}
