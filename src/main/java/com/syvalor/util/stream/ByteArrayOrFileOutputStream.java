package com.syvalor.util.stream;

import com.syvalor.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteArrayOrFileOutputStream extends ByteArrayOutputStream {

	/**
	 * This is 4 MiB. Once a write would need a bigger buffer, all buffered bytes and every later
	 * write go to a temporary file.
	 */
	public int maxMemCacheSize = 4194304;
	private boolean fileMode = false;
	private File tempFile ;
	private FileOutputStream fos ;
	
	private boolean writeEnd = false;    
	
	public ByteArrayOrFileOutputStream(){
		super();
	}
	
    public ByteArrayOrFileOutputStream(int size) {
    	super(size);
    }
    
    public byte[] getInternalByteArray(){
    	// The returned array is live, not a copy, and may be longer than size().
    	if(fileMode == false)
    		return this.buf;
    	else
			throw new RuntimeException("unsupported in filemode");
    }
    
    protected void changeToFileMode(){
    	this.tempFile = CommonUtil.getANewTemporaryFile();
    	try {
			this.fos = new FileOutputStream(this.tempFile);
			fos.write(buf, 0, count);
			// The buffer is dropped and count set to -1 so no memory-mode path can reuse stale
			// data. fileMode is set only after the copy succeeds.
			buf = null;
			count = -1;
		} catch (IOException e) {
			if(this.fos != null){
				try {
					this.fos.close();
				} catch (IOException e2) {
				}
				this.fos = null;
			}
			this.tempFile.delete();
			this.tempFile = null;
			throw new RuntimeException(e);
		}
    	this.fileMode = true;
    }

    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param   b   the byte to be written.
     */
	public synchronized void write(int b) {
		if(this.writeEnd) throw new RuntimeException("write end!");
		if(this.fileMode){
			try {
				this.fos.write(b);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}else{
		    int newcount = count + 1;
		    if (newcount > buf.length) {
		    	if(newcount>this.maxMemCacheSize){	//后续的均在文件中进行
		    		this.changeToFileMode();
		    		// Re-enters in file mode, so this byte lands in the file right after the bytes
		    		// copied from the buffer.
		    		write(b);
		    		return;
		    	}else{
					// Doubles, capped at the limit: a 3 MiB buffer grows to 4 MiB rather than 6.
					int newCapSize = Math.max(buf.length << 1, newcount);
					if(newCapSize>this.maxMemCacheSize)
						newCapSize = this.maxMemCacheSize;
					byte newbuf[] = new byte[newCapSize];
					System.arraycopy(buf, 0, newbuf, 0, count);
					buf = newbuf;
		    	}
		    }
		    buf[count] = (byte)b;
		    count = newcount;
		}
	}
    
	/**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     */
    public synchronized void write(byte b[], int off, int len) {
		if(this.writeEnd)
			throw new RuntimeException("write end!");
		if(this.fileMode){
			try {
				this.fos.write(b,off,len);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}else{
		    if ((off < 0) || (off > b.length) || (len < 0) ||
		        ((off + len) > b.length) || ((off + len) < 0)) {
		        throw new IndexOutOfBoundsException();
		    } else if (len == 0) {
		        return;
		    }
		    int newcount = count + len;
		    if (newcount > buf.length) {
		    	// Example: 4,000,000 buffered bytes plus 200,000 more is over 4,194,304, so the
		    	// whole chunk goes to the file.
		    	if(newcount > this.maxMemCacheSize){ 	//后续的均需要写入到文件，
		    		this.changeToFileMode();
		    		this.write(b, off, len); //该次写操作需要写入到文件
		    		return;
		    	}else{	//还可以缓存到内存中
					int newCapSize = Math.max(buf.length << 1, newcount);
					if(newCapSize > this.maxMemCacheSize) 
						newCapSize = this.maxMemCacheSize;
					byte newbuf[] = new byte[newCapSize];
					System.arraycopy(buf, 0, newbuf, 0, count);
					buf = newbuf;
		    	}
		    }
		    System.arraycopy(b, off, buf, count, len);
		    count = newcount;
		}
	}

	public void writeOk(){
		// After this every write throws. In file mode the file is closed so size() and
		// getInputStream() see complete contents.
		this.writeEnd = true;
		if(this.fileMode){
			try {
				this.fos.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			this.fos = null;
		}
	}
    
	/**
     * Writes the complete contents of this byte array output stream to
     * the specified output stream argument, as if by calling the output
     * stream's write method using <code>out.write(buf, 0, count)</code>.
     *
     * @param      out     the output stream to which to write the data.
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
    	if(this.fileMode == false)
    		super.writeTo(out);
    	else
    		throw new RuntimeException("unsupported in filemode");
	}
    
    /**
     * Resets the <code>count</code> field of this byte array output
     * stream to zero, so that all currently accumulated output in the
     * output stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space.
     */
    public synchronized void reset() {
    	if(this.fileMode == false)
    		super.reset();
    	else
    		throw new RuntimeException("unsupported in filemode");
	}
    
    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffer
     * have been copied into it.
     *
     * @return  the current contents of this output stream, as a byte array.
     * @see     java.io.ByteArrayOutputStream#size()
     */
    public synchronized byte toByteArray()[] {
    	if(this.fileMode == false)
    		return super.toByteArray();
    	else
			throw new RuntimeException("unsupported in filemode");
	}
    
    /**
     * Returns the current size of the buffer.
     *
     * @return  the value of the <code>count</code> field, which is the number
     *          of valid bytes in this output stream.
     * @see     java.io.ByteArrayOutputStream#count
     */
    public int size() {
    	if(this.fileMode == false)
    		return super.size();
    	else{
    		// The file length is only final once writeOk has closed the file.
    		if(this.writeEnd){
    			//File.length : length of file is returned or {@code 0L} if the file
                //does not exist. The return value is unspecified if this
                //pathname denotes a directory.
    			return (int)this.tempFile.length();
    		}else{
    			throw new RuntimeException("unsupported in filemode and not writeEnd");
    		}
    	}
	}
    
    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the platform's default character encoding.
     *
     * @return String translated from the buffer's contents.
     */
    public String toString(){
    	if(this.fileMode == false)
    		return super.toString();
    	else
    		return "in filemode:"+this.fos;
	}
    
    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the specified character encoding.
     *
     * @param   enc  a character-encoding name.
     * @return  String translated from the buffer's contents.
     * @throws UnsupportedEncodingException
     *         If the named encoding is not supported
     */
    public String toString(String enc)throws UnsupportedEncodingException{
    	if(this.fileMode == false)
    		return super.toString(enc);
    	else
			throw new RuntimeException("unsupported in filemode");
	}

    /**
     * Converts the buffer's contents into a string, using the given value
     * as the high byte of each character.
     *
     * @param   hibyte  the high byte of each resulting Unicode character.
     * @return  String translated from the buffer's contents.
     */
    public String toString(int hibyte){
    	if(this.fileMode == false)
    		return super.toString(hibyte);
    	else
    		throw new RuntimeException("unsupported in filemode");
	}
    
    
    /**
     * In file mode, closes the temporary file stream and deletes the
     * temporary file if it still exists. Has no effect in memory mode.
     */
    public void close() throws IOException{
    	// Memory mode holds nothing to release. tempFile is cleared only if the file existed.
    	if(this.fileMode){
    		if(this.fos != null){
    			this.fos.close();
    			this.fos = null;
    		}
    		if(this.tempFile != null){
    			if(this.tempFile.exists()){
    				this.tempFile.delete();
    				this.tempFile = null;
    			}
    		}
    	}
	}
    
    protected void finalize(){
    	try {
			this.close();
		} catch (IOException e) {
		}finally{
			// Deletes the file even if close() failed. A file handed out by breakTempFile is left
			// alone.
			if(this.tempFile != null)
				this.tempFile.delete();
		}
    }

	public boolean isFileMode() {
		return this.fileMode;
	}

	public File getTempFile() {
		// The file stays owned by this stream and is deleted on close().
		return tempFile;
	}
	
	/** 返回当前的tempFile然后将文件赋空，即表明当前已经不再对该文件进行
	 * 操作，由获取该临时文件的那方决定如何使用，使用后如何删除
	 * 不再跟该流有联系。
	 * */
	public File breakTempFile(){
		File retFile = this.tempFile;
		// From here close() and finalize() no longer delete the file; the caller owns it.
		this.tempFile = null;
		return retFile;
	}

	public InputStream getInputStream() {
		if(!this.fileMode){
			// Shares buf without copying, so a reset followed by new writes changes what an unread
			// stream returns.
			return new ByteArrayInputStream(this.buf, 0, this.count);
		}else{
			if(this.writeEnd){
				try {
					return new FileInputStream(this.tempFile);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			}else{
				throw new RuntimeException("write is not end!");
			}
		}
		
	}

}
