/*
 * Reads and writes a simple binary wire format on raw streams: big-endian shorts, ints and longs,
 * plus strings or byte arrays prefixed by a four-byte big-endian length, where length 0 stands for
 * null or empty. Each write method and its matching read method must be called in the same order
 * on both ends, because nothing in the stream marks which type a field is. Apart from readFully,
 * IOExceptions are rethrown wrapped in RuntimeException, so callers only see unchecked failures.
 * The copy helpers move bounded or unbounded byte runs between streams, and DumpInputStreamRun
 * drains a text stream line by line into a callback.
 */
package com.syvalor.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public final class StreamUtil {
	
	/**
	 * Writes the high byte first; OutputStream.write keeps only the low eight bits of its
	 * argument, and the mask makes that explicit, e.g. 0x1234 goes out as 0x12 then 0x34.
	 */
	public static void writeShort(OutputStream os,short v){
		try {
			os.write((v >>> 8) & 0xFF);
			os.write((v >>> 0) & 0xFF);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Four bytes, most significant first, the layout readInteger expects; e.g. 258 is written as
	 * 00 00 01 02.
	 */
	public static void writeInteger(OutputStream os,int integer){
		try {
			os.write((integer >>> 24) & 0xFF);
			os.write((integer >>> 16) & 0xFF);
			os.write((integer >>>  8) & 0xFF);
			os.write((integer >>>  0) & 0xFF);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds all eight big-endian bytes in a buffer and writes them in one call, the layout
	 * readLong decodes.
	 */
	public static void writeLong(OutputStream os,long v){
		try{
			byte[] writeBuffer = new byte[8];
	        writeBuffer[0] = (byte)(v >>> 56);
	        writeBuffer[1] = (byte)(v >>> 48);
	        writeBuffer[2] = (byte)(v >>> 40);
	        writeBuffer[3] = (byte)(v >>> 32);
	        writeBuffer[4] = (byte)(v >>> 24);
	        writeBuffer[5] = (byte)(v >>> 16);
	        writeBuffer[6] = (byte)(v >>>  8);
	        writeBuffer[7] = (byte)(v >>>  0);
	        os.write(writeBuffer, 0, 8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Null and "" both produce a bare zero length, so the reader cannot tell them apart;
	 * readString returns null for it when allowNull is set and throws otherwise.
	 */
	public static void writeString(OutputStream os,String charset,String str){
		if(str==null || str.equals("")){
			writeInteger(os, 0);
		}else{
			try {
				// The prefix counts encoded bytes rather than chars, so it is taken after
				// getBytes: "é" in UTF-8 gives length 2.
				byte[] bs=str.getBytes(charset);
				writeInteger(os, bs.length);
				os.write(bs);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Same length-prefixed layout as writeString; null and empty arrays both become length 0,
	 * which readBytes(InputStream) turns back into null.
	 */
	public static void writeBytes(OutputStream os,byte[] bs){
		if(bs==null || bs.length==0){
			writeInteger(os, 0);
		}else{
			writeInteger(os, bs.length);
			try {
				os.write(bs);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * The prefix len is written before copying, and the copy throws if is ends before len bytes
	 * arrive.
	 */
	public static void writeBytesFromInputStream(OutputStream os,InputStream is,int len){
		if(len==0){
			writeInteger(os,0);
		}else{
			writeInteger(os, len);
			inputStreamMoveOutputStream(is,os,len);
		}
	}
	
	/**
	 * Loops because a single InputStream.read may return fewer bytes than asked; EOFException
	 * signals the stream ended before b was full, and an empty array returns at once.
	 */
	public static void readFully(InputStream is,byte b[]) throws IOException {
	    int len=b.length;
	    int n = 0;
	    if (len < 0){
	    	throw new IndexOutOfBoundsException();
	    }
	    while (n < len) {
		int count = is.read(b, n, len - n);
		if (count < 0){
		    throw new EOFException();
		}
		n += count;
	    }
	}
	
	/**
	 * Returns the byte as 0 to 255; end of stream becomes a RuntimeException instead of -1.
	 */
	public static int readByte(InputStream is){
		try{
			int intTmp=is.read();
			if(intTmp==-1){
				throw new RuntimeException("inputstream is not enough when read byte");
			}
			return intTmp;
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static short readShort(InputStream is){
		int ch1;
		int ch2;
		try {
			ch1 = is.read();
			ch2 = is.read();
			// read returns -1 at end of stream, so OR-ing the results is negative if either read
			// hit the end.
			if ((ch1 | ch2) < 0){
			    throw new EOFException();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Example: bytes 0x12 and 0x34 give (0x12 << 8) + 0x34 = 0x1234.
		return (short)((ch1 << 8) + (ch2 << 0));
	}
	
	/**
	 * Completes a big-endian int whose first byte ch1 the caller has already read; ch1 is checked
	 * for -1 along with the other three.
	 */
	public static int readIntegerExcept1(InputStream is,int ch1){
		int ch2;
		int ch3;
		int ch4;
		try {
			ch2 = is.read();
			ch3 = is.read();
			ch4 = is.read();
			if ((ch1 | ch2 | ch3 | ch4) < 0){
			    throw new EOFException();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}
	
	/**
	 * Reverse of writeInteger: bytes 00 00 01 02 give 258, and a first byte of 0xFF gives a
	 * negative int because ch1 << 24 lands in the sign bit.
	 */
	public static int readInteger(InputStream is){
		int ch1;
		int ch2;
		int ch3;
		int ch4;
		try {
			ch1 = is.read();
			ch2 = is.read();
			ch3 = is.read();
			ch4 = is.read();
			if ((ch1 | ch2 | ch3 | ch4) < 0){
			    throw new EOFException();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}
	
	public static long readLong(InputStream is){
		try {
			byte[] readBuffer = new byte[8];
			try{
				readFully(is,readBuffer);
			}catch(EOFException eof){
				throw new RuntimeException("inputstream is not enough when read long");
			}
			// The first byte is left unmasked so its sign carries into the result; the other seven
			// are masked with 255 so they add as unsigned values.
			return (((long)readBuffer[0] << 56) +
	                ((long)(readBuffer[1] & 255) << 48) +
	                ((long)(readBuffer[2] & 255) << 40) +
	                ((long)(readBuffer[3] & 255) << 32) +
	                ((long)(readBuffer[4] & 255) << 24) +
	                ((readBuffer[5] & 255) << 16) +
	                ((readBuffer[6] & 255) <<  8) +
	                ((readBuffer[7] & 255) <<  0));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Expects a one-byte length followed by the number's text in charset, e.g. 3 then "1.5", which
	 * Double.parseDouble converts.
	 */
	public static double readDouble(InputStream is,String charset){
		try{
			int strLen=is.read();
			byte[] bs=new byte[strLen];
			readFully(is,bs);
			String strTmp=new String(bs,charset);
			return Double.parseDouble(strTmp);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * readString passes the prefix it just read; zero means null, a positive value is a plain byte
	 * count and a negative one marks the XOR-encoded form handled below.
	 */
	public static String readStringWithLen(InputStream is,String charset,boolean allowNull,int strLen){
		try {
			//校验字符串是否为空
			if(strLen == 0){
				if(allowNull){
					return null;
				}else{
					throw new RuntimeException("string length mustn't 0");
				}
			}
			//strLen为负时表示字符串经过简单编码
			boolean encode = false;
			if(strLen < 0){
				encode = true;
				strLen = -strLen;
			}
			//读取字背流
			byte[] bs=new byte[strLen];
			readFully(is,bs);
			//如果是编码过的字符串,简单解码一下
			if(encode){
				// The XOR key is the low byte of the length: a prefix of -5 reads 5 bytes and XORs
				// each with 5.
				byte magicNum = (byte)strLen;
				for(int i=0;i<strLen;i++){
					bs[i] ^= magicNum;
				}
			}
			return new String(bs,charset);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String readString(InputStream is,String charset,boolean allowNull){
		int strLen=readInteger(is);
		return readStringWithLen(is,charset,allowNull,strLen);
	}
	
	/**
	 * A zero prefix returns null rather than an empty array, matching writeBytes.
	 */
	public static byte[] readBytes(InputStream is) {
		try {
			int strLen=readInteger(is);
			if(strLen==0){
				return null;
			}else{
				byte[] bs=new byte[strLen];
				readFully(is,bs);
				return bs;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Streams the payload straight into os instead of buffering it, and returns the prefix so the
	 * caller knows how many bytes moved; a prefix of 0 copies nothing.
	 */
	public static int readBytes(InputStream is,OutputStream os) {
		int strLen=readInteger(is);
		if(strLen==0){
			return strLen;
		}else{
			inputStreamMoveOutputStream(is,os,strLen);
			return strLen;
		}
	}
	
	/**
	 * Writes the CR LF CR LF trailer that checkEndSign verifies.
	 */
	public static void writeEndSign(OutputStream os){
		byte[] ints={'\r','\n','\r','\n'};
		try {
			os.write(ints);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads exactly four bytes and fails at the first mismatch, including end of stream since -1
	 * equals no marker byte; bytes already read stay consumed.
	 */
	public static void checkEndSign(InputStream is){
		try{
			byte[] ints={'\r','\n','\r','\n'};
			int intTmp;
			for(int i=0;i<ints.length;i++){
				intTmp=is.read();
				if(intTmp!=ints[i]){
					throw new RuntimeException("expect \\r\\n\\r\\n,but not found");
				}
			}
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copies until end of stream in 4096-byte chunks; neither stream is flushed or closed here.
	 */
	public static void inputStreamMoveOutputStream(InputStream is, OutputStream os) {
		int bufferSize=4096;
		byte[] bs=new byte[bufferSize];
		try{
			int i = is.read(bs);
			while(i!=-1){
				os.write(bs, 0, i);
				i = is.read(bs);
			}
		}catch(IOException ioe){
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Copies exactly moveSize bytes and never reads past them, so following data stays in is.
	 * Example: moveSize 5000 reads up to 4096, then up to the remaining 904, after which len
	 * becomes 0 and the loop ends. With moveSize 0 the first read asks for 0 bytes, returns 0, and
	 * the method returns.
	 */
	public static void inputStreamMoveOutputStream(InputStream is, OutputStream os, int moveSize) {
		int bufferSize=4096;
		byte[] bs=new byte[bufferSize];
		try{
			int len=bs.length;
			boolean theEnd = false;
			if(len>moveSize){
				len=moveSize;
			}
			Out:for(int i = is.read(bs,0,len);i!=-1;){
				moveSize-=i;
				os.write(bs, 0, i);
				len=bs.length;
				if(len>moveSize){
					len=moveSize;
				}
				if(len == 0){
					theEnd = true;
					break Out;
				}
				i = is.read(bs,0,len);
			}
			// Reaching here without theEnd means read returned -1 while bytes were still owed, so
			// the copy is reported as short.
			if(!theEnd && len>0){
				throw new RuntimeException("read from inputstream,lack "+len+" bytes!");
			}
		}catch(IOException ioe){
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Reads the whole stream into a String, using the platform default charset when charEncode is
	 * null or empty; the reader is not closed, so the caller still owns is.
	 */
	public static String inputStreamToString(InputStream is,String charEncode){
		int bufferSize = 1024;
		char[] bs = new char[bufferSize];
		InputStreamReader isr;
		if(charEncode!=null&&!"".equals(charEncode)){
			try{
				isr = new InputStreamReader(is,charEncode);
			}catch(UnsupportedEncodingException ueee){
				throw new RuntimeException(ueee);
			}
		}else{
			isr = new InputStreamReader(is);
		}
		StringWriter sw = new StringWriter(512);
		try {
			int i = isr.read(bs);
			while(i != -1 ){
				sw.write(bs, 0, i);
				i = isr.read(bs);
			}
			return sw.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Pumps text lines from a stream into a DumpStreamCallback until end of stream, a read error
	 * or an interrupt. When isName is set each line is prefixed by it and a colon; encode picks
	 * the charset, platform default when null or empty.
	 */
	public static class DumpInputStreamRun implements Runnable {
		private String isName;
		private InputStream is;
		private String encode;
		private DumpStreamCallback dumpCallback;
		
		/**
		 * Leaves isName and encode null, so lines pass through unprefixed in the default charset.
		 */
		public DumpInputStreamRun(DumpStreamCallback dumpCallback,InputStream is){
			this.dumpCallback = dumpCallback;
			this.is = is;
		}
		
		public DumpInputStreamRun(DumpStreamCallback dumpCallback,String isName,InputStream is,String charEncode){
			this.dumpCallback = dumpCallback;
			this.is = is;
			this.isName = isName;
			this.encode = charEncode;
		}
		
		public void run(){
			BufferedReader br;
			if(encode==null||"".equals(encode)){
				br = new BufferedReader(new InputStreamReader(is));
			}else{
				try{
					br = new BufferedReader(new InputStreamReader(is,encode));
				}catch(UnsupportedEncodingException e){
					// An unknown charset is reported through the callback and the run ends without
					// reading.
					dumpCallback.dumpLine("unsupportedEncode:"+encode);
					return;
				}
			}
			
			String line;
			try{
				while((line=br.readLine())!=null){
					if(isName != null && !"".equals(isName)){
						line = isName+":"+line; 
					}
		            dumpCallback.dumpLine(line);
		            // The interrupt flag is checked, and cleared by Thread.interrupted, only after
		            // a line is delivered, so a readLine waiting on input is not stopped by it.
		            if(Thread.interrupted()){
		            	dumpCallback.dumpLine("dumpInputStreamThread interrupt!");
		            	break;
		            }
				}
			} catch (IOException e) {
				// A read failure ends the run and is reported as one callback line instead of
				// being thrown.
				dumpCallback.dumpLine("read line exception:"+e.getMessage());
			}
		}
	}
	
	/**
	 * Receives each dumped line, plus status lines for an unsupported charset, an interrupt or a
	 * read error.
	 */
	public static interface DumpStreamCallback{
		public void dumpLine(String line);
	}
}
