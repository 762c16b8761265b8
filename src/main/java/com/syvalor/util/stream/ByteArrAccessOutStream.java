package com.syvalor.util.stream;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class ByteArrAccessOutStream extends ByteArrayOutputStream implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
     * Creates a new byte array output stream. The buffer capacity is
     * initially 1024 bytes, though its size increases if necessary.
     */
    public ByteArrAccessOutStream() {
	super(1024);
    }

    /**
     * Creates a new byte array output stream, with a buffer capacity of
     * the specified size, in bytes.
     *
     * @param   size   the initial size.
     * @exception  IllegalArgumentException if size is negative.
     */
    public ByteArrAccessOutStream(int size) {
    	super(size);
    }
    
    public byte read(int index){
    	return this.buf[index];
    }
    
    /**
     * Returns the live buffer, not a copy. Only the first count bytes are valid, and growth may
     * replace the array.
     */
    public byte[] getByteArray(){
    	return this.buf;
    }
    
    public int getCapacitySize(){
    	return this.buf.length;
    }
    
    public void setCount(int newCount){
    	this.count = newCount;
    }
    
    /**
     * 砍掉待写入buffer的开头部分。
     * e.g. 待写入buffer有10Byte,调用truncateHead(3),则后7Byte被写入到0~6区域
     * */
    public void truncateHead(int cnt) {
        // Example: with count 10, cnt 3 moves bytes 3..9 to 0..6 and sets count to 7. A cnt equal
        // to count empties it. Capacity is unchanged.
        if(cnt<=count) {
            int moveCnt = count-cnt;
            for(int i=0;i<moveCnt;i++) {
                buf[i]=buf[cnt+i];
            }
            count=moveCnt;
        } else {
            throw new RuntimeException("truncate head "+cnt+" bytes,but have "+count);
        }
    }

    
}
