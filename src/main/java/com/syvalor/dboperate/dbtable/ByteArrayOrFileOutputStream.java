/*
 * Buffers written bytes in the inherited ByteArrayOutputStream array until a write would push the
 * total past maxMemCacheSize. At that point it moves the buffered bytes into a temporary file and
 * sends every later write there. Both write overloads share the fileMode and writeEnd flags: in
 * memory mode they grow buf by doubling, capped at the limit. After the switch, the array-based
 * views (getInternalByteArray, toByteArray, writeTo, reset, toString with an argument) throw. In
 * file mode, callers must finish with writeOk, which closes the file stream, before size() or
 * getInputStream() work; close() or finalize delete the temp file.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.util.CommonUtil;

/**
 * 数据分页等时候,有可能输出的时候输出总行数,<br>
 * 需要总字节数,此时需要将输出的流在缓冲区域存放,然后再把缓冲区的结果往输出<br>
 * 怕缓冲区大了会内存不够,因此分在内存和磁盘2种模式处理.<br>
 * 内存模式:ByteArrayOutputStream实现其功能<br>
 * 磁盘模式:直接输出到临时文件中<br>
 * 其中缺省用内存模式,超过一定大小切换到磁盘模式<br>
 *
 */

public class ByteArrayOrFileOutputStream extends java.io.ByteArrayOutputStream {
	// 最大允许在内存中缓冲的大小:缺省4M
	public int maxMemCacheSize = 4 * 1024 * 1024;
	// 是否在磁盘模式
	private boolean fileMode = false;
	// 磁盘模式时的临时文件
	private java.io.File tempFile;
	// 磁盘模式时把数据往临时文件写的流
	private java.io.FileOutputStream fos;
	// 要对外写,测试写完了
	private boolean writeEnd = false;

	public ByteArrayOrFileOutputStream() {
		super();
	}

	public ByteArrayOrFileOutputStream(int size) {
		super(size);
	}

	/**
	 * 得到当前内部缓存字节数组.
	 * @return byte[] 返回内部缓存字节数组<BR>
	 */
	public byte[] getInternalByteArray() {
		if (!fileMode) {
			return buf;
		} else {
			throw new RuntimeException("unsupported in filemode");
		}
	}

	/*
	 * 切换到磁盘文件模式操作 1 建立一个临时文件 2 将现有的内容存到该临时文件中 3 换到输出流为到该文件中 4 以后直接写到该文件中去
	 */
	protected void changeToFileMode() {
		// The order matters: the file is created, the count buffered bytes are copied into it, and
		// only then is buf released and count set to -1. fileMode is set only after all of this
		// succeeds.
		tempFile = CommonUtil.getANewTemporaryFile();
		try {
			fos = new java.io.FileOutputStream(tempFile);
			fos.write(this.buf, 0, count);
			this.buf = null;
			this.count = -1;
		} catch (java.io.IOException e) {
			// If the copy fails, buf and count are still untouched because they are cleared only
			// after the write. Closing the partial stream and deleting the file therefore leaves
			// the object usable in memory mode.
			if (fos != null) {
				try {
					fos.close();
				} catch (java.io.IOException e2) {
				}
				fos = null;
			}
			tempFile.delete();
			tempFile = null;
			throw new RuntimeException(e);
		}
		fileMode = true;
	}

	public synchronized void write(int b) {
		if (writeEnd) {
			throw new RuntimeException("write end!");
		}

		if (fileMode) {
			try {
				fos.write(b);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			int newcount = count + 1;
			if (newcount > buf.length) {
				// Example with the default limit of 4194304: when buf is full at that capacity,
				// newcount 4194305 exceeds the limit. The buffer moves to the file, and the
				// recursive call takes the fileMode branch.
				if (newcount > maxMemCacheSize) {
					// 切换为文件模式
					changeToFileMode();
					// 再递归执行
					write(b);
					return;
				}

				// Example: buf.length 3000000 doubles to 6000000, which is then capped to 4194304.
				// Because newcount is at most the limit here, the capped capacity still fits the
				// new byte.
				int newCapSize = Math.max(buf.length << 1, newcount);// 容量翻倍
				if (newCapSize > maxMemCacheSize)
					newCapSize = maxMemCacheSize;

				byte newbuf[] = new byte[newCapSize];
				System.arraycopy(buf, 0, newbuf, 0, count);
				buf = newbuf;
			}
			buf[count] = (byte) b;
			count = newcount;
		}
	}

	public synchronized void write(byte b[], int off, int len) {
		if (writeEnd) {
			throw new RuntimeException("write end!");
		}

		if (fileMode) {
			try {
				fos.write(b, off, len);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Argument checks run only in memory mode; in file mode the arguments go straight to
			// FileOutputStream. The (off + len) < 0 test catches int overflow of the sum.
			if ((off < 0) || (off > b.length) || (len < 0)
					|| ((off + len) > b.length) || ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			}
			int p_count = count + len;
			if (p_count > buf.length) {
				// The switch happens only when the whole chunk would exceed the limit. The chunk
				// is then written in full to the file by the recursive call, never split between
				// memory and disk.
				if (p_count > maxMemCacheSize) {
					// 切换为文件模式
					changeToFileMode();
					// 再递归执行
					write(b, off, len);
					return;
				}

				int newCapSize = Math.max(buf.length << 1, p_count);
				if (newCapSize > maxMemCacheSize)
					newCapSize = maxMemCacheSize;

				byte newbuf[] = new byte[newCapSize];
				System.arraycopy(buf, 0, newbuf, 0, count);
				buf = newbuf;
			}
			System.arraycopy(b, off, buf, count, len);
			count = p_count;
		}
	}

	/**
	 * 所有输出数据进行完毕
	 * 
	 */
	public void writeOk() {
		// writeEnd is set in both modes, so any later write throws "write end!" even when nothing
		// went to disk.
		writeEnd = true;
		if (fileMode) {
			try {
				fos.close();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			fos = null;
		}
	}

	public synchronized void writeTo(java.io.OutputStream out)
			throws java.io.IOException {
		if (!fileMode) {
			super.writeTo(out);
		} else {
			throw new RuntimeException("unsupported in filemode");
		}
	}

	public synchronized void reset() {
		if (!fileMode) {
			super.reset();
		} else {
			throw new RuntimeException("unsupported in filemode");
		}
	}

	public synchronized byte[] toByteArray() {
		if (!fileMode) {
			return super.toByteArray();
		} else {
			throw new RuntimeException("unsupported in filemode");
		}
	}

	public int size() {
		if (!fileMode) {
			return super.size();
		} else {
			if (writeEnd) {
				// The file length is cast to int, so sizes above Integer.MAX_VALUE do not fit the
				// result.
				return (int) tempFile.length();
			} else {
				throw new RuntimeException(
						"unsupported in filemode and not writeEnd");
			}
		}
	}

	public String toString() {
		if (!fileMode) {
			return super.toString();
		} else {
			// Returns a description of the file stream rather than content; after writeOk, fos is
			// null.
			return "in filemode:" + fos;
		}
	}

	public String toString(String enc) throws java.io.UnsupportedEncodingException {
		if (!fileMode) {
			return super.toString(enc);
		} else {
			throw new RuntimeException("unsupported in filemode");
		}
	}

	public String toString(int hibyte) {
		if (!fileMode) {
			return super.toString(hibyte);
		} else {
			throw new RuntimeException("unsupported in filemode");
		}
	}

	/**
	 * 关闭其相应流
	 * 
	 * @throws java.io.IOException
	 */
	public void close() throws java.io.IOException {
		// In memory mode nothing is released here, because the data lives only in buf.
		if (fileMode) {
			if (this.fos != null) {
				fos.close();
				fos = null;
			}
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
				tempFile = null;
			}
		}
	}

	protected void finalize() {
		// Deletes the temp file if close() has not already cleared it.
		if ((tempFile != null)) {
			try {
				if (fos != null)
					fos.close();
			} catch (java.io.IOException ex) {

			} finally {
				tempFile.delete();
			}
		}
	}

	public boolean isFileMode() {
		return fileMode;
	}

	public java.io.File getTempFile() {
		return tempFile;
	}

	public java.io.InputStream getInputStream() {
		if (!fileMode) {
			// Wraps buf directly without copying, so the stream sees later writes to the same
			// array positions. In memory mode it does not require writeOk first.
			return new java.io.ByteArrayInputStream(buf, 0, count);
		} else {
			if (writeEnd)
				try {
					return new java.io.FileInputStream(tempFile);
				} catch (java.io.FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			else
				throw new RuntimeException("write is not end!");
		}
	}

}
