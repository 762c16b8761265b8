/*
 * Sends one JdbcRespObj across several ByteBuffer fills: the first call serializes it and writes a
 * four-byte length, and each call copies as many remaining bytes as fit, tracked by sendSize.
 */
package com.syvalor.dboperate.jdbc.transfer;

import com.syvalor.util.stream.ByteArrAccessOutStream;

import java.nio.ByteBuffer;

public class NetWorkSendData extends TransferObj {
    private JdbcRespObj jdbcRespObj;
    private int sendSize=0;
    private ByteArrAccessOutStream baos;
    public NetWorkSendData(JdbcRespObj jdbcRespObj){
        this.jdbcRespObj=jdbcRespObj;
    }
    
    public boolean needWriteData(){//sendSize=0时尚未写过数据，需要继续；有实际写动作后，则按剩余数据量处理
        if(sendSize==0 || sendSize<baos.size()){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * baos exists only after the first putDataToByteBuffer, so this and getPacketSize need that
     * call first.
     */
    public int getRestSize(){
        return this.baos.size()-this.sendSize;
    }
    
    /**
     * The buffer must be in write mode and is flipped for draining, so it must be cleared between
     * calls. With 10 data bytes and an 8-byte buffer, the first call puts the length and 4 bytes,
     * and the second puts the last 6.
     */
    public void putDataToByteBuffer(ByteBuffer buffer){
        //首先记入整体包长度
        if(sendSize==0){
            this.baos=this.serializeObject(jdbcRespObj);
            buffer.putInt(this.baos.size());
        }
        //剩余处理规则
        int rest=buffer.remaining();
        int dataRest=baos.size()-sendSize;
        rest=rest<=dataRest?rest:dataRest;
        if(rest>0){
            byte[] bytes=this.baos.getByteArray();
            buffer.put(bytes, this.sendSize, rest);
            sendSize+=rest;
        }
        buffer.flip();
    }

    public int getSendSize() {
        return sendSize;
    }

    public int getPacketSize() {
        return this.baos.size();
    }

    public JdbcRespObj getJdbcRespObj() {
        return jdbcRespObj;
    }
    
}
