/*
 * Holds one uploaded file part: the resolver fills in its metadata from the part header, then
 * readFromInputStream copies the content. Content stays in a memory buffer up to 4 MB; beyond
 * that, or whenever a RequestFileContainer supplies a file, it goes to disk. getInputStream and
 * getNewBytesData serve the content from whichever store was used, and finalize removes a
 * temporary file this class created itself.
 */
package com.syvalor.web;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.stream.ByteArrAccessOutStream;
import com.syvalor.util.stream.StreamUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RequestFile{
	private MultipartRequest parent;
	private String fieldName;
	private String fileName;
	private String fileExt;
	private String filePathName;
	private String contentType;
	private String contentDisp;
	private String typeMIME;
	private String subTypeMIME;
	private boolean Missing;
	private int size;
	/**
	 * Buffer size at which content is flushed to a file; the buffer starts at a quarter of this.
	 */
	private static int maxMemCacheSize = 4 * 1024 * 1024;//max 4M
	
	private File tempFile;
	/**
	 * True only for a temporary file created here; files from a RequestFileContainer are kept.
	 */
	private boolean needDelTempFile;
	private InputStream input;

	/**
	 * The delete sits in finally, so it still runs when close fails.
	 */
	protected void finalize()
	{		
		if(tempFile != null)
		{
			try {
				if(input != null) input.close();
			} catch (IOException e) {
				return;
			}
			finally
			{
				if(needDelTempFile)
					tempFile.delete();
			}
		}
	}
	
	RequestFile(MultipartRequest mru) {
		parent = mru;
	}

	public String getContentDisp() {
		return contentDisp;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileExt() {
		return fileExt;
	}

	public String getFilePathName() {
		return filePathName;
	}

	public boolean isMissing() {
		return Missing;
	}


	public void setContentDisp(String value) {
		contentDisp = value;
	}

	public void setContentType(String value) {
		contentType = value;
	}

	public void setFileExt(String value) {
		fileExt = value;
	}

	public void setFilePathName(String value) {
		filePathName = value;
	}

	public void setMissing(boolean b) {
		Missing = b;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSubTypeMIME() {
		return subTypeMIME;
	}

	public String getTypeMIME() {
		return typeMIME;
	}

	public void setFieldName(String value) {
		fieldName = value;
	}

	public void setFileName(String value) {
		fileName = value;
	}

	public void setSubTypeMIME(String value) {
		subTypeMIME = value;
	}

	public void setTypeMIME(String value) {
		typeMIME = value;
	}

	// ---------- Public methods ----------
	public MultipartRequest getParent() {
		return parent;
	}

	/**
	 * Returns a new array of size bytes, read from the reset in-memory stream or from a reopened
	 * tempFile; a file stream is closed afterwards and input left null. An IOException is rethrown
	 * unchecked.
	 */
	public byte[] getNewBytesData()
	{
		if (size <= 0)
			return new byte[0];

		byte[] bs = new byte[size];
		
		try {
			if(input != null){
				if(input instanceof ByteArrayInputStream){
					input.reset();
					StreamUtil.readFully(input, bs);
				}else if(input instanceof FileInputStream){
					input.close();
					input = null;
					input = new FileInputStream(tempFile);
					try {
						StreamUtil.readFully(input, bs);
						input.close();
					} finally{
						input = null;
					}
				}else{
					throw new RuntimeException("unsupported inputstream:"+input.getClass().getName());
				}
			}else if(tempFile != null){
				input = new FileInputStream(tempFile);
				try {
					StreamUtil.readFully(input, bs);
					input.close();
				} finally{
					input = null;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return bs;
	}

	/**
	 * A file-backed stream is reopened on each call after the previous one is closed; the
	 * in-memory stream is reset and the same object returned, so callers share its position.
	 */
	public InputStream getInputStream() {
		if (size <= 0){
			return new ByteArrayInputStream(new byte[0]);
		}
		try {
			if (input == null) {
				if (tempFile != null) {
					input = new FileInputStream(tempFile);
				}
			}else if(tempFile != null){
				input.close();
				input = new FileInputStream(tempFile);
			}

			if(input != null && input instanceof ByteArrayInputStream)
				input.reset();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return input;
	}

	/**
	 * Copies content until CRLF plus boundary and returns the length without them; matched counts
	 * how much of that marker the latest bytes match, restarting at 1 on a CR. Example: boundary
	 * "--X" gives the 5-byte marker "\r\n--X", so "hi\r\n--X" leaves 2 bytes. Reaching EOF first
	 * throws.
	 */
	int readFromInputStream(BufferedInputStream bis, String m_boundary) throws IOException {
		ByteArrAccessOutStream baas = new ByteArrAccessOutStream(maxMemCacheSize>>2);
		int matched = 0;
		m_boundary = "\r\n" + m_boundary;
		int boundaryLen = m_boundary.length();

		FileOutputStream fos = null;
		if(parent instanceof MultipartRequestResolver){
			MultipartRequestResolver mrr = (MultipartRequestResolver)parent;
			if(mrr.reqFileCntr != null){
				tempFile = mrr.reqFileCntr.getNewFile(getFieldName());
				
				if(tempFile != null){
					needDelTempFile = false;
					fos = new FileOutputStream(tempFile);
				}
			}
		}
		try{
			int byte1;
			for(byte1 = bis.read();byte1 != -1;byte1 = bis.read())
			{
				// A full buffer is flushed, but partially matched marker bytes stay in memory so
				// the marker can still be cut off.
				if(baas.size() == maxMemCacheSize){ //write to temp file
					if(fos == null){
						tempFile = CommonUtil.getANewTemporaryFile();
						needDelTempFile = true; 
						fos = new FileOutputStream(tempFile);
					}
					if (matched == 0){
						int moveSize = baas.size();
						fos.write(baas.getByteArray(), 0,moveSize);
						size += moveSize;
						baas.reset();
					}
					else{
						// keep the partially matched boundary bytes in memory
						int moveSize = baas.size() - matched;
						fos.write(baas.getByteArray(), 0, moveSize);
						size += moveSize;
						baas.truncateHead(moveSize);
					}
				}
				
				baas.write(byte1);
				if (byte1 == m_boundary.charAt(matched)){
					if (++matched == boundaryLen){ //found boundary
						if(fos != null){
							if(baas.size() > matched){
								int moveSize = baas.size() - matched;
								fos.write(baas.getByteArray(), 0, moveSize);
								size += moveSize;
							}
						}else{
							baas.setCount(baas.size() - boundaryLen);
						}
						break;
					}
				} else if (byte1 == '\r')
					matched = 1;
				else
					matched = 0;
			}
		}finally{
			if(fos != null){
				fos.close();
			}else{
				size = baas.size() - matched;
			}
		}

		// tempFile is null exactly when no file was opened, so the buffer then becomes the content
		// stream.
		if (matched == boundaryLen) {
			if (tempFile == null)
			{
				size = baas.size();
				input = new ByteArrayInputStream(baas.getByteArray(), 0, size);
			}
			return size;
		}
		else
		{
			throw new RuntimeException("expect data but EOF!");
		}
	}
		
	public int getSize() {
		return size;
	}
}
