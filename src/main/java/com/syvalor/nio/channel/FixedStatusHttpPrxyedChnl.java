/*
 * Stands in as the peer of waiting HTTP proxy channels when a proxied server or its control
 * channel is unavailable, and answers each of them with one fixed plain-text response. The
 * response bytes are built once, on first use, and cached in respArr. generateResponse then copies
 * them into each waiting channel's response buffer. fetchAndDoWaitReqChnl drains the node's
 * waiting channels, pairs each with this object, fills its response if its request is complete,
 * and fires a tunnel write or read notification. In non-shared mode the copy offset respTransCnt
 * lives on this object, so a long response is handed out in chunks across calls.
 */
package com.syvalor.nio.channel;

import com.syvalor.nio.http.ClusterNode;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 只返回固定状态内容信息 并且这种状态消息可以在所有channel 间共享从而减少内存拷贝
 * 但不适合内容太大
 */
public class FixedStatusHttpPrxyedChnl extends  HttpProxyedChannel{

    public static final int STATUS_PROXYED   = 0;//服务不可用
    public static final int STATUS_CTLCHNL   = 1;//控制通道不存在
    /**
     * Chooses the default message text when responseMsg is empty. Any value other than the two
     * constants produces an "unkown status" text.
     */
    private   int status        = STATUS_PROXYED;
    private   int responseStatus= 503;//默认503 Service Unavailable  
    private   String responseMsg = "";
    
    private   boolean share = true;//默认第一次拷贝后,后续就共享,直接使用ByteBuffer本身特性来拷贝
    /**
     * Built lazily on the first generateResponse call and never rebuilt. Later changes to status,
     * responseStatus or responseMsg do not affect the bytes sent, and neither does the timestamp
     * in the default text.
     */
    private   byte  []respArr;
    /**
     * A single offset serves all waiting channels; it returns to zero only after a channel has
     * received the last byte.
     */
    private   int respTransCnt;
    
    public FixedStatusHttpPrxyedChnl(ClusterNode node ){
        super(null, node, null);
    }

    @Override
	protected void afterConstruction(Object custArg) {
        /**
         * 不给附加属性赋值
         */
    }
    
    @Override
	protected void reset(boolean keepPeer) {
        // keepPeer is ignored; this object only ever drops its peer.
        setPeer(null) ;
	}
    
    @Override
	protected void closeImpl(String cause) {
        
    }
    
    public void generateResponse(HttpProxyChannel hpc){
        if(respArr == null){
            String content = "";
            if(responseMsg == null || "".equals(responseMsg)){
                if(status == STATUS_PROXYED)
                    content = new StringBuilder("server[").append(node.getProxyedServer().getServerName()).append("] is unavailable!@")
                                .append(System.currentTimeMillis()).toString();
                else if(status == STATUS_CTLCHNL)
                    content = new StringBuilder("server[").append(node.getProxyedServer().getServerName()).append("] ctl channel is unavailable!@")
                                .append(System.currentTimeMillis()).toString();
                else
                    content = new StringBuilder("unkown status[").append(status).append("]@")
                                .append(System.currentTimeMillis()).toString();
            }
            else
                content = responseMsg;
            // Content-Length counts the body in GBK bytes to match the charset header and the
            // encoding of respArr. The default charset is used only if GBK is unavailable.
            int contentLen;//Content-Length按GBK编码后的字节数计
            try{
                contentLen = content.getBytes("GBK").length;
            }catch(UnsupportedEncodingException e){
                contentLen = content.getBytes().length;
            }
            String str = new StringBuilder().append("HTTP/1.1 ").append(responseStatus).append("\r\n")
                            .append("Content-Length: ").append(contentLen).append("\r\n")
                            .append("Content-Type: text/plain; charset=GBK\r\n")
                            .append("\r\n").append(content)
                            .toString();
            try{
                respArr = str.getBytes("GBK");
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
                respArr = str.getBytes();//直接使用默认编码
            }
        }
        ByteBuffer buffer = hpc.respBb.getByteBuffer();//这里不并发,所以可以直接使用ByteBuffer
        if(share){
            // Shared mode writes the whole cached response in one call when it fits. Otherwise it
            // writes a fixed warning prefix and cuts the response to whatever space remains.
            if(buffer.remaining() >= respArr.length)
                buffer.put(respArr);
            else{
                byte [] tempArr = "response data is too long,it cant't be shared! content is:".getBytes();
                buffer.put(tempArr);
                buffer.put(respArr,0,buffer.remaining());
            }
            buffer.flip();
            hpc.respDataOk = true;
            hpc.respStatus = responseStatus;
        }else{
            // Example: a 3000-byte response with 1024 free bytes per call is copied as 1024, 1024
            // and 952 bytes. respDataOk becomes true only on the third call, which also resets
            // respTransCnt to zero.
            int canMoveCnt = buffer.remaining();
            int restCnt = (respArr.length - respTransCnt);
            int actMoveCnt = canMoveCnt >= restCnt ? restCnt : canMoveCnt;
            buffer.put(respArr,respTransCnt,actMoveCnt );
            respTransCnt += actMoveCnt;
            buffer.flip();
            hpc.respDataOk = (respTransCnt >= respArr.length);
            if(hpc.respDataOk)
                respTransCnt = 0;//下一个等待的请求从头拷贝
            hpc.respStatus = responseStatus;
        }
    }
    
    /**
     * 如果当前节点等待的channel有数据,则返回应答
     */
    public void fetchAndDoWaitReqChnl(){
        HttpProxyChannel hpc = node.getWaitChannel() ;
        while(hpc != null){
            // On the channel's own selector thread no lock is taken; from any other thread the
            // same steps run under the channel's monitor.
            if(Thread.currentThread() == hpc.getSelMgr().getThread()){
                hpc.setPeer(this);
                // Clears the stored request, which this channel never forwards.
                hpc.reqBb.getByteBuffer().clear();
                if(hpc.reqDataOk){ //这是因为为了防止第二次分配NIOBuffer,在存储的时候,可以把这个请求保存在了NIOBuffer中
                    /**
                     * 填入应答数据,并且把这个hpc的peer指定为他
                     */
                    generateResponse(hpc);
                }
            }else{
                synchronized(hpc){
                    hpc.setPeer(this);
                    hpc.reqBb.getByteBuffer().clear();
                    if(hpc.reqDataOk){ //这是因为为了防止第二次分配NIOBuffer,在存储的时候,可以把这个请求保存在了NIOBuffer中
                        /**
                         * 填入应答数据,并且把这个hpc的peer指定为他
                         */
                        generateResponse(hpc);
                    }
                }
            }
            //处理read/write notify
            if(hpc.reqDataOk)
                super.writeTunnelChnlNotify(hpc);
            else
                super.readTunnelChnlNotify();
            // Loops until the node has no waiting channel left.
            hpc = node.getWaitChannel() ;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        // Null is rejected. An empty string restores the default status text, but only before
        // respArr is first built.
        if(responseMsg == null)
            throw new NullPointerException();
        this.responseMsg = responseMsg;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }
}
