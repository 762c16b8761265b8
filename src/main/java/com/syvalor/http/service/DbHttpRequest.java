/*
 * Request read from a blocking socket: a BufferedServletInStream wraps the socket stream, and a
 * BufferedReader over it reads the header lines. Because the reader pulls bytes ahead of what it
 * returns, parseHttpHeader marks the byte stream before parsing. Afterwards it resets the stream
 * and skips exactly the counted header bytes, so reads start at the body and stop after the
 * content length.
 */
package com.syvalor.http.service;

import com.syvalor.util.log.AbstractLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * 原有的http请求:依靠BufferedReader来解析请求头和请求行
 * 
 */
public class DbHttpRequest extends AbstractHttpRequest {
	/**
	 * 客户端传递来的socket
	 */
	private Socket socket;
	/**
	 * 客户端的socket的输入流
	 */
	private InputStream rawInputStream;
	/**
	 * 字符流读取
	 */
	private BufferedReader br;
	/**
	 * 带缓冲的输入流装饰类,支持在缓冲区内mark()和reset().
	 *
	 */
	public class BufferedServletInStream extends InputStream {
	
	    private InputStream in;
	    private byte[] buf;
	    private int count;
	    private int pos;
	    private int markpos=-1;
	    /**
	     * Bytes of the request body still to read, -1 while the header is read; the body ends
	     * there instead of at the end of the socket stream.
	     */
	    private int remain=-1;
	
	    public BufferedServletInStream(InputStream in) {
	        this(in, 4096);
	    }
	    
	    public BufferedServletInStream(InputStream in, int size) {
	    	this.in = in;
	    	buf = new byte[size];
	    }
	
	    /**
	     * Without a mark the buffer is discarded and refilled from the start; with a mark, new
	     * data is appended to keep the marked bytes, so a header plus read-ahead larger than the
	     * buffer throws. At end of stream count becomes -1, which read treats as end.
	     */
	    private void fill() throws IOException {
	    	int cnt;
	    	if (markpos < 0) {
	    		pos = 0;            /* no mark: throw away the buffer */
	    		count = 0;
	    		count = in.read(buf, pos, buf.length); /* fill */
	    	} else {          /* marked position available */
	    		if (buf.length <= count) {    /* no room left in buffer */
	    			throw new RuntimeException("buffer is full when marked");
	    		}
	    		cnt = in.read(buf, pos, buf.length - count);
	    		if (cnt > 0) {
	    			count += cnt;
	    		}
	    	}
	    }
	
	    @Override
	    public int read() throws IOException {
			// remain 0 ends reads even if the socket has more bytes; a negative remain sets no
			// limit.
			if (remain == 0) {
				return -1;
			}
			if (pos >= count) {
			    fill();
			    if (pos >= count) {
			    	return -1;
			    }
			}
			if (remain > 0) {
				remain--;
			}
			return buf[pos++] & 0xff;
	    }
	
	    @Override
	    public int read(byte b[], int off, int len) throws IOException {
	    	if (remain == 0) {
	    		return -1;
	    	}
	    	// The length is clipped to the body left, e.g. len 4096 with remain 10 copies at most
	    	// 10 bytes; only bytes already in the buffer are returned, with one fill when it is
	    	// empty.
	    	if (remain > 0 && len > remain) {
	    		len = remain;
	    	}
	    	if (pos >= count) {
		    	fill();
		    	if (pos >= count) {
		    		return -1;
		    	}
			}
	    	int avail = count - pos;
	    	if (avail > len) {
	    		avail = len;
	    	}
	    	System.arraycopy(buf, pos, b, off, avail);
	    	pos += avail;
	    	if (remain > 0) {
	    		remain -= avail;
	    	}
	    	return avail;
	    }
	    @Override
	    public void mark(int readlimit) {
	    	markpos = pos;
	    }
	    @Override
	    public void reset() throws IOException {
	    	if (markpos < 0) {
	    		throw new IOException("Resetting to invalid mark");
	    	}
	    	pos = markpos;
	    	markpos = -1;
	    }
	    @Override
	    public long skip(long n) {
	    	// Skips only within the buffer, never reading the socket, and returns the count
	    	// actually skipped.
	    	int avail = count - pos;
	
	    	if (avail <= 0) {
	    		return 0;
	    	} else if (avail < n) {
	    		n = avail;
	    	}
	    	pos += n;
	    	return n;
	    }
	}

	public DbHttpRequest(DbHttpServer server,Socket socket){
		this.server = server;
		this.socket = socket;
		try{
			rawInputStream = socket.getInputStream();
		}catch(IOException e){
			throw new RuntimeException(e);
		}
		bodyInputStream = new BufferedServletInStream(rawInputStream,4096);
		br =new BufferedReader(new InputStreamReader(bodyInputStream),1024);
		// The access log measures TotalCost from this construction time.
		this.reqStartTime = System.currentTimeMillis();
	}
	
	@Override
	protected Socket getRemoteSocket() {
		return this.socket;
	}
	
	/**
	 * 解析请求头,完成后将输入流定位到请求体的开始位置
	 */
	@Override
	public void parseHttpHeader() throws IOException{
		// The byte-stream mark keeps the header bytes buffered so reset can return to the request
		// start; headLen, summed by readLine during parsing, gives the distance to skip.
		bodyInputStream.mark (1024);
		br.mark(1024);
		super.parseHttpHeader();
		
			bodyInputStream.reset();
			long skipCnt = bodyInputStream.skip(headLen);
			// A short skip means the header bytes were no longer all buffered; otherwise the
			// stream is then limited to contentLen bytes.
			if(skipCnt!=headLen){
				throw new RuntimeException("inputstream skip to content body position failed!");
			}
			((BufferedServletInStream)bodyInputStream).remain = contentLen;
	}
	
	/**
	 * 从流中读取一行
	 */
	@Override
	protected String readLine() throws IOException{
		String str = br.readLine();
		if(str!=null){
			// Adds one byte per character plus two for the line end that readLine strips, e.g.
			// "Host: a" adds 9; this assumes CRLF line ends and single-byte characters.
			headLen += str.length() + 2;
		}
		return str;
	}
	
	@Override
	protected String getClientString() {
		return String.valueOf(socket);
	}

	/**
	 * 释放资源
	 */
	@Override
	public void close() {
		if(socket!=null&&!socket.isClosed()){
			//1:debug级别
			if(server.logger!=null&&server.logger.isEnableFor(AbstractLogger.LOGLEVEL_DEBUG)){			
				server.logger.debug("close HttpRequest resource!");
			}
			try {
				// The socket is kept after closing: the access log still reads its client address.
				socket.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void finish() {
		close();
	}
}
