/*
 * Collects one length-prefixed request packet in steps. setPacketSize allocates the buffer, the
 * caller fills getPacketByteArr and reports progress through setCurrSize, and when the count
 * reaches the size the bytes are decoded into a JdbcReqObj and the buffer is dropped.
 */
package com.syvalor.dboperate.jdbc.transfer;

public class NetWorkRecvData extends TransferObj {
 
    private int packetSize ; //数据包长度
    private int currSize; //当前读取的数据
    private byte[] packetByteArr; //数据包内容 (去除长度数据)
    
    private JdbcReqObj jdbcReqObj;
    
    public boolean needReadData(){
        // A size of 0 counts as not yet known, so data is still needed.
        if(packetSize==0 || currSize<packetSize){
            return true;
        }
        return false;
    }
    
    public int getPacketSize() {
        return packetSize;
    }
    
    public void setPacketSize(int packetSize) {
        //超大包处理判断
        if(packetSize<=100*1024*1024){  //超过100M的为错包
            this.packetSize = packetSize;
        }else{
            throw new RuntimeException("reqest body is too large!");
        }
        this.packetByteArr=new byte[this.packetSize];
    }
    
    public int getCurrSize() {
        return currSize;
    }
    
    public int getRestSize() {
        return this.packetSize-this.currSize;
    }
    
    public void setCurrSize(int currSize) {
        this.currSize = currSize;
        if(this.currSize==this.packetSize){
            // The finally clears the buffer even when decoding fails, so getPacketByteArr returns
            // null from then on.
            try{
                //处理数据包
                jdbcReqObj=(JdbcReqObj)this.buildObject(this.packetByteArr);
            }finally{
                this.packetByteArr=null; //清除数据
            }
        }else if(this.currSize>this.packetSize){
            throw new RuntimeException("currSize > reqSeize");
        }
    }
    
    public byte[] getPacketByteArr() {
        return packetByteArr;
    }

    public JdbcReqObj getJdbcReqObj() {
        return jdbcReqObj;
    }

}
